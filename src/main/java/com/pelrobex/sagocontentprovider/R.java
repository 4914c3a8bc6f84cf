package com.pelrobex.sagocontentprovider;

public final class R {
    private R() {
        // Prevent instantiation
    }
}
