/*
 * Error payload with a numeric status and a message map; create returns status 500 with code 30500
 * and description "Internal Error".
 */
package com.sap.jpaas.servicenode.errors;

import java.util.HashMap;

public class NodeError
{
	private int status ;
	/**
	 * Holds the keys "code" and "description" when built by create.
	 */
	private HashMap<String,Object> msg ;
	
	public int getStatus() {
		return status;
	}
	public HashMap<String, Object> getMsg() {
		return msg;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setMsg(HashMap<String, Object> msg) {
		this.msg = msg;
	}
	public static NodeError create(Exception e)
	{
		NodeError nerror = new NodeError();
		
		nerror.setStatus(500);
		
		HashMap<String,Object> msg = new HashMap<String,Object> ();
		
		msg.put("code",30500);
		msg.put("description", "Internal Error");
		
		nerror.setMsg(msg);
		
		return nerror;
		
	}
}
