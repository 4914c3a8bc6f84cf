package com.pelrobex.sagointernalstore;

public final class R {
    private R() {
    }
}
