package com.telnerix.ota;

public final class R {
    private R() {
    }
}
