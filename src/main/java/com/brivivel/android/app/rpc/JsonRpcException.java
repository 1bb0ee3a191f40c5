/*
 * Wraps an RpcError as a checked exception whose message is the error's message; the whole error
 * stays readable.
 */
package com.brivivel.android.app.rpc;

/** A JSON-RPC call answered with an error. */
public class JsonRpcException extends Exception {

    public final RpcError mRpcError;

    public JsonRpcException(RpcError rpcError) {
        super(rpcError.message);
        mRpcError = rpcError;
    }
}
