package com.pelrobex.sagosocialshare;

public final class R {
    private R() {
    }
}
