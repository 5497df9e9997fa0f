package com.welsatro.pocketschool.teacher.ui;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
