package com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeaTable {
	private HashMap<String, Dea> deatable;
	/**
	 * Minutes before the end of a DEA's current hour within which an idle DEA may be shut down.
	 */
	private int smartkill; 
	
	/**
	 * Status enum to declare the current state of the Dea
	 * Status.ENGAGED is True if Dea is running applications in it.
	 * Status.IDLE is True if Dea doesn't have any apps running.
	 */
	public enum Status {ENGAGED, IDLE}
	
	public DeaTable(int smartkill) {
		this.deatable = new HashMap<String, Dea>();
		this.smartkill = smartkill;
	}
	
	public class Dea {
		/**
		 * One hour in milliseconds.
		 */
		private static final int HOUR = 3600*1000;
		
		private String instance_id;
		private Date start_time;
		private Status status;
		private String instance_ip;
		private int app_id;
		
		public Dea(String instance_id, Date start_time, Status s, String instance_ip) {
			this.instance_id = instance_id;
			this.start_time = start_time;
			this.status = s;
			this.instance_ip = instance_ip;
			// -1 means no application is assigned.
			this.app_id = -1;
		}
		
		public String getInstance_id() {
			return instance_id;
		}
		
		public Status getStatus() {
			return status;
		}

		public void setStatus(Status status) {
			this.status = status;
		}

		public void setApp_id(int app_id) {
			this.app_id = app_id;
		}
		
		public int getApp_id() {
			return app_id;
		}

		/**
		 * Returns true if the DEA is engaged, false otherwise.
		 * 
		 * @return boolean
		 */
		public boolean isEngaged() {
			return this.status.equals(Status.ENGAGED);
		}
		
		/**
		 * Returns Instance IP address.
		 * 
		 * @return string
		 */
		public String getInstance_ip() {
			return instance_ip;
		}
		
		
		/**
		 * Returns true if the DEA is within the smart shutdown
		 * zone.
		 * 
		 * @return boolean
		 */
		public boolean isInSmartKillZone(int smartkill) {
			// With smartkill 10, a DEA qualifies once 10 or fewer minutes of its current hour
			// remain.
			return smartkill >= this.getTimeLeft();
		}
		
		/*
		 * Calculates the time left of DEA utilization period.
		 */
		public int getTimeLeft() {
			// Time left within the current hour since start, from 1 to 60. E.g. started 130
			// minutes ago: 130 mod 60 = 10 spent, so 50 left.
			long difference = System.currentTimeMillis()-this.start_time.getTime();
			difference %= HOUR;
			int spentmin = (int) (difference / 60000);
			
			return 60 - spentmin;
		}
	}
	
	public void putNewDea(String instance_id, String instance_ip) {
		// A known id is ignored and keeps its original start time and status.
		if(deatable.containsKey(instance_id))
			return;
		
		Dea d = new Dea(instance_id, new Date(), Status.IDLE, instance_ip);
		this.deatable.put(instance_id, d);
	}
	
	public void removeDea(String instance_id) {
		this.deatable.remove(instance_id);
	}
	
	
	/**
	 * Regarding a certain DEA, set the status of it.
	 * Note that this also sets the current application
	 * id of the Dea to -1. 
	 * @param instance_id
	 * @param s
	 */
	public void setDeaStatus(String instance_id, Status s) {
		// An unknown id, such as a DEA started before the director, is left out.
		Dea d = this.deatable.get(instance_id);
		if(d == null)
			return;
		d.setStatus(s);
		d.setApp_id(-1);
		this.deatable.put(instance_id, d);
	}
	
	public void setDeaStatus(String instance_id, Status s, int app_id) {
		Dea d = this.deatable.get(instance_id);
		if(d == null)
			return;
		d.setStatus(s);
		d.setApp_id(app_id);
		this.deatable.put(instance_id, d);
	}
	
	/**
	 * Regarding the current engaged/idle status
	 * returns IDs of the DEAs, where the status of the
	 * instance is IDLE and the status is also within the 
	 * SMART_KILL minutes.
	 * 
	 * @return
	 */
	public List<String> getShutDownIds() {
		List<String> ids = new ArrayList<String>();
		
		Iterator<Map.Entry<String, Dea>> it = this.deatable.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Dea> entry = it.next();
			Dea d = entry.getValue(); 
			if(!d.isEngaged()) {
				if(d.isInSmartKillZone(this.smartkill)) {
					ids.add(d.getInstance_id());
				}
			}
		}
		
		return ids;
	}
	
	/**
	 * Only engaged DEAs are included. If two share an IP, the one seen last in HashMap iteration
	 * order wins.
	 */
	public HashMap<String, Integer> getIpAppMapping() {
		HashMap<String, Integer> ipmaps = new HashMap<String, Integer>();
		Iterator<Map.Entry<String, Dea>> it = this.deatable.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Dea> entry = it.next();
			Dea d = entry.getValue(); 
			if(d.isEngaged()) {
				ipmaps.put(d.getInstance_ip(), d.getApp_id());
			}
		}
		return ipmaps;
	}
}
