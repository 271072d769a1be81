/*
 * Builds a loader version whose JSON inherits from a base game version, then checks each part of
 * the launch built from it. The merged version supplies the main class, the classpath, the game
 * arguments and the runtime choice. getJavaArgs is checked last for the order in which these are
 * put together. The static extra-argument lists are reset first, because a launch from the front
 * screen fills them.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import net.telvira.pojavlaunch.multirt.MultiRTUtils;
import net.telvira.pojavlaunch.value.MinecraftAccount;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.core.GameFiles;

/** The game's command line: a loader's version over the game's, its classpath, arguments and runtime. */
@RunWith(RobolectricTestRunner.class)
public class LaunchArgumentsTest {
    @Test
    public void loaderVersionInheritsTheGameAndFillsItsArguments() throws Exception {
        Tools.LANNOVAN_EXTRA_GAME_ARGS = new java.util.ArrayList<>(); // another front screen's launch may have left some
        Tools.LANNOVAN_EXTRA_JVM_ARGS = new java.util.ArrayList<>();
        // The base version has two libraries, an argument given as a rule object with an empty
        // rule list, and templated placeholders; the expected arguments leave out "--demo".
        Tools.write(Tools.DIR_HOME_VERSION + "/1.20/1.20.json", "{\"id\":\"1.20\",\"mainClass\":\"game.Main\",\"type\":\"release\","
                + "\"assetIndex\":{\"id\":\"9\"},\"javaVersion\":{\"majorVersion\":17},"
                + "\"libraries\":[{\"name\":\"org.lib:core:1.0\"},{\"name\":\"org.lib:shared:1.0\"}],"
                + "\"arguments\":{\"game\":[\"--username\",\"${auth_player_name}\",{\"rules\":[],\"value\":\"--demo\"},\"--assetIndex\",\"${assets_index_name}\"],"
                + "\"jvm\":[\"-cp\",\"${classpath}\"]}}");
        // The loader names its own newer copy of the shared library and adds one game argument.
        Tools.write(Tools.DIR_HOME_VERSION + "/fabric-loader-1-1.20/fabric-loader-1-1.20.json", "{\"id\":\"fabric-loader-1-1.20\","
                + "\"inheritsFrom\":\"1.20\",\"mainClass\":\"loader.Main\",\"libraries\":[{\"name\":\"org.lib:shared:2.0\",\"url\":\"https://m/\"}],"
                + "\"arguments\":{\"game\":[\"--loader\"]}}");

        JMinecraftVersionList.Version version = Tools.getVersionInfo("fabric-loader-1-1.20");
        assertEquals("loader.Main", version.mainClass);
        String lib = Tools.DIR_HOME_LIBRARY + "/org/lib/";
        // the loader's copy of a library wins; the game's jar comes last
        assertEquals(lib + "shared/2.0/shared-2.0.jar" + File.pathSeparator + lib + "core/1.0/core-1.0.jar"
                        + File.pathSeparator + Tools.DIR_HOME_VERSION + "/1.20/1.20.jar",
                Tools.generateLaunchClasspath(version, "fabric-loader-1-1.20"));

        MinecraftAccount account = new MinecraftAccount();
        account.username = "Ada";
        String[] args = Tools.getMinecraftArgs(account, version, new File("/g"));
        // The placeholders are filled from the account and the asset index, and the loader's
        // argument comes after the base version's.
        assertArrayEquals(new String[]{"--username", "Ada", "--assetIndex", "9", "--loader"}, args);

        MinecraftProfile profile = new MinecraftProfile();
        // With no runtime installed, no runtime can be picked.
        assertNull(Tools.pickRuntime(profile, version));
        MultiRTUtils.installRuntimeNamed(null, new ByteArrayInputStream(GameFiles.runtimeArchive("1.8.0_402")), "Java8");
        MultiRTUtils.installRuntimeNamed(null, new ByteArrayInputStream(GameFiles.runtimeArchive("21.0.1")), "Java21");
        // For a version that asks for Java 17, the 21 runtime is picked over the 8 runtime.
        assertEquals("Java21", Tools.pickRuntime(profile, version).name);
        profile.javaDir = "amethyst://Java8";
        // A profile's javaDir naming an installed runtime overrides the automatic choice, even
        // when that runtime is older than the version asks for.
        assertEquals(8, Tools.pickRuntime(profile, version).javaVersion);

        List<String> java = Tools.getJavaArgs(account, profile, version, "fabric-loader-1-1.20", new File("/g"), args);
        int cp = java.indexOf("-cp");
        assertEquals(Tools.generateLaunchClasspath(version, "fabric-loader-1-1.20"), java.get(cp + 1));
        // The classpath follows "-cp", then the main class, then the game arguments exactly as
        // getMinecraftArgs returned them.
        assertEquals(List.of("loader.Main", "--username", "Ada", "--assetIndex", "9", "--loader"), java.subList(cp + 2, java.size()));
    }
}
