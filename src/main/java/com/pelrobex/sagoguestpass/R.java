package com.pelrobex.sagoguestpass;

public final class R {
    private R() {
    }
}
