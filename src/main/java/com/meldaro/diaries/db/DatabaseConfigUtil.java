package com.meldaro.diaries.db;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {
    /**
     * Run this to generate the ORMLite config file
     */
    public static void main(String[] args) throws Exception {
        // Run from src/main (the README command): the model classes are on the classpath, and
        // res/raw is found from the working directory.
        writeConfigFile("ormlite_config.txt", DatabaseHelper.Companion.getClasses().toArray(new Class[0]));
    }
}
