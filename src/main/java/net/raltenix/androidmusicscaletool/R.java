package net.raltenix.androidmusicscaletool;

public final class R {
    private R() {
    }

}
