package com.galdetec.whalegoods;

@SuppressWarnings("unused")
public final class R {
    private R() {
    }
}
