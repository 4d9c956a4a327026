/*
 * Lets callers reach a connection factory without knowing its concrete class.
 */
package com.zalratro.dbx;

public interface FactoryLocator {
    public ConnectionFactory getFactory();
}
