package com.telnerix.carte;

public final class R {
    private R() {}
}
