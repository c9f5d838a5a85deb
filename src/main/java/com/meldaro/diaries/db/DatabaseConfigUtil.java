package com.meldaro.diaries.db;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {
    /**
     * Run this to generate the ORMLite config file
     */
    public static void main(String[] args) throws Exception {
        // The relative path is resolved against the working directory.
        URL classUrl = new File("../../build/tmp/kotlin-classes/housekeepingDebug").toURL();
        // The cast only succeeds where the system class loader is a URLClassLoader. addURL is
        // protected, hence the reflective call.
        URLClassLoader classLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
        Method method = URLClassLoader.class.getDeclaredMethod("addURL", new Class[]{URL.class});
        method.setAccessible(true);
        method.invoke(classLoader, classUrl);
        // This needs the compiled model classes, which the loader above now sees.
        writeConfigFile("ormlite_config.txt", DatabaseHelper.Companion.getClasses().toArray(new Class[0]));
    }
}
