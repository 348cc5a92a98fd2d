/*
 * Callback through which an operation reports success, completion, output and error text.
 */
package kpn.soft.dev.kpnultimate.system;

/**
 * Callback reporting the result of an operation.
 */
public interface ResultCallback {

    void onResult(boolean success, boolean completed, String output, String error);
}
