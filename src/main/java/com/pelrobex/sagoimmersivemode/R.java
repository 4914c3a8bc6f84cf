package com.pelrobex.sagoimmersivemode;

public final class R {
    private R() {
    }
}
