/*
 * Shows Microsoft's OAuth authorize page in a JavaScript-enabled WebView and watches its
 * navigations for the desktop redirect URL. When that redirect arrives, the fragment returns to
 * the main menu. If the URL holds a code, it also posts the whole redirect Uri to ExtraCore under
 * "webview_login_done".
 */
package net.telvira.pojavlaunch.fragments;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.extra.ExtraCore;

/**
 * Microsoft's sign-in page; the code it redirects with is posted as "webview_login_done" for
 * MicrosoftBackgroundLogin. The system property {@code pojav.auth.base} points it at another host.
 */
public class MicrosoftLoginFragment extends Fragment {
    public static final String TAG = "MICROSOFT_LOGIN_FRAGMENT";
    private static final String REDIRECT = "https://login.live.com/oauth20_desktop.srf";
    /**
     * The redirect URI is percent-encoded so that it survives as a single query parameter.
     */
    private static final String AUTHORIZE = "https://login.live.com/oauth20_authorize.srf"
            + "?client_id=00000000402b5328&response_type=code&scope=service%3A%3Auser.auth.xboxlive.com%3A%3AMBI_SSL"
            + "&redirect_uri=" + Uri.encode(REDIRECT);

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView web = new WebView(requireContext());
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels loading the redirect page itself; every other URL loads
                // in the WebView as usual.
                return redirected(request.getUrl());
            }
        });
        String base = System.getProperty("pojav.auth.base");
        web.loadUrl(base == null ? AUTHORIZE : base + AUTHORIZE.substring(AUTHORIZE.indexOf('/', 8)));
        return web;
    }

    /** The sign-in's redirect carries the code (or an error): go back, and hand it on to the main menu's chip. */
    boolean redirected(Uri uri) {
        // The path check also accepts a redirect from an overriding host, whose URL does not start
        // with REDIRECT.
        if (!uri.toString().startsWith(REDIRECT) && !"/oauth20_desktop.srf".equals(uri.getPath())) return false;
        FragmentActivity activity = requireActivity();
        Tools.backToMainMenu(activity);
        // The back navigation is carried out now, before the value is posted, rather than later.
        activity.getSupportFragmentManager().executePendingTransactions();
        // A redirect without a code, such as an error, still returns to the menu but posts
        // nothing.
        if (uri.getQueryParameter("code") != null) ExtraCore.setValue("webview_login_done", uri);
        return true;
    }
}
