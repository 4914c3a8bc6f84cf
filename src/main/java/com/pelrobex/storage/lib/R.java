package com.pelrobex.storage.lib;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int provider_paths = 2131623939;

        private xml() {
        }
    }
}
