package com.cyredor.nativesession;

public final class R {
    private R() {}
}
