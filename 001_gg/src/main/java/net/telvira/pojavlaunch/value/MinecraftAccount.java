package net.telvira.pojavlaunch.value;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.io.IOException;

import net.telvira.pojavlaunch.Tools;

/** One account, stored as {@code <username>.json} in {@link Tools#DIR_ACCOUNT_NEW}. */
public class MinecraftAccount {
    public String accessToken = "0"; // "0" is an account without a sign-in token
    public String profileId; // none for a local account (its launch uuid comes from the name) and for a demo account
    public String username = "Steve";
    public String msaRefreshToken = "0";
    public boolean isMicrosoft = false;
    public long expiresAt;
    public String skinFaceBase64;

    /** An account that plays without signing in. */
    public boolean isLocal() {
        return "0".equals(accessToken);
    }

    /** A signed-in account that holds no copy of the game. */
    public boolean isDemo() {
        return isMicrosoft && (profileId == null || profileId.isEmpty());
    }

    public void save() throws IOException {
        File dir = new File(Tools.DIR_ACCOUNT_NEW);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        Tools.write(new File(dir, username + ".json").getAbsolutePath(), Tools.GLOBAL_GSON.toJson(this));
    }

    /** The stored account of that name, or null when it is missing or unreadable. */
    public static MinecraftAccount load(String name) {
        if (name == null) return null;
        try {
            MinecraftAccount account = Tools.GLOBAL_GSON.fromJson(
                    Tools.read(new File(Tools.DIR_ACCOUNT_NEW, name + ".json")), MinecraftAccount.class);
            if (account == null || account.username == null) return null;
            if (account.accessToken == null) account.accessToken = "0";
            if (account.msaRefreshToken == null) account.msaRefreshToken = "0";
            return account;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The face of the account's skin, or null when none is stored. */
    public static Bitmap getSkinFace(String name) {
        MinecraftAccount account = load(name);
        if (account == null || account.skinFaceBase64 == null) return null;
        byte[] png = Base64.decode(account.skinFaceBase64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }
}
