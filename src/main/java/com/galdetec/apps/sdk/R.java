package com.galdetec.apps.sdk;

@SuppressWarnings("unused")
public final class R {
    private R() {
    }
}
