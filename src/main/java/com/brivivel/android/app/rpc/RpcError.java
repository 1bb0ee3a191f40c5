/*
 * Jackson target for the JSON-RPC error member; members other than code and message are ignored.
 */
package com.brivivel.android.app.rpc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The "error" member of a JSON-RPC response. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RpcError {
    public int code;
    public String message;
}
