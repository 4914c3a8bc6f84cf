/*
 * Declares one no-argument callback, OnStoreClosed, for implementers to supply.
 */
package com.pelrobex.sagointernalstore;

public interface JavaCallback {
   public void OnStoreClosed();
}
