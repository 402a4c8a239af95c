/*
 * Keeps an in-memory table of DEA instances keyed by instance id, each with the time it was first
 * seen and a status of ENGAGED or IDLE. Message callbacks keep the table current through
 * putNewDea, setDeaStatus and removeDea. collectDEAs reads the table: it sizes a buffer from the
 * engaged count, collects idle instances near the end of their current hour, keeps buffer-many of
 * them and stops the rest through the cloud adapter.
 */
package com.sap.jpaas.clouddirector.adapters;

import com.sap.jpaas.clouddirector.cloud.adapter.ICloudAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeaHandler {

	public enum Status {
		ENGAGED, IDLE
	}

	/**
	 * The start time is fixed when the entry is made, so the hour boundaries used by getTimeLeft
	 * count from when the handler first saw the instance.
	 */
	private class Dea {
		private String instance_id;
		private Date start_time;
		private Status status;

		public Dea(String instance_id, Date start_time, Status status) {
			this.instance_id = instance_id;
			this.start_time = start_time;
			this.status = status;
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
		
		/**
		 * True when the minutes left in the current hour are at most smartkill; with smartkill 10,
		 * an instance with 50 minutes left is outside and one with 8 or 10 left is inside.
		 */
		public boolean isInSmartKillZone(int smartkill) {
			return smartkill >= getTimeLeft();
		}
		
		// Minutes left until the current started hour of the instance is over.
		public int getTimeLeft() {
			// Elapsed time modulo one hour gives the minutes spent in the current hour, rounded
			// down; started 130.5 minutes ago gives 10 spent and 50 left, and the result always
			// lies between 1 and 60.
			int min = 60*1000;
			int hour = 60*min;
			long difference = System.currentTimeMillis() - start_time.getTime();
			difference = difference % hour;
			int spentmin = (int)(difference / min);
			return (60 - spentmin);
		}
		
		
	}

	private HashMap<String, Dea> deatable = new HashMap<String, Dea>();
	/**
	 * Width in minutes of the window before each hour boundary in which an idle instance may be
	 * stopped.
	 */
	private int smartkill;
	private ICloudAdapter iCloudAdapter;

	public DeaHandler(int smartkill, ICloudAdapter iCloudAdapter,String dea_id,String landscape_id) {
		this.smartkill = smartkill;
		this.iCloudAdapter = iCloudAdapter;
		
	}

	public void putNewDea(String instance_id) {

		// A repeated start for a known id keeps the existing entry, so its start time and status
		// are not reset.
		if (deatable.containsKey(instance_id))
			return;
		Dea d = new Dea(instance_id, new Date(), Status.IDLE);
		deatable.put(instance_id, d);

	}

	public void removeDea(String instance_id) {
		deatable.remove(instance_id);

	}

	public void setDeaStatus(String instance_id, Status s) {
		// An unknown id, such as one started before this handler, is left out.
		Dea d = deatable.get(instance_id);
		if (d == null)
			return;
		d.setStatus(s);
		deatable.put(instance_id, d);
	}

	private int getNumberOfEngaged() {
		Iterator<Map.Entry<String, Dea>> it = deatable.entrySet().iterator();
		Map.Entry<String, Dea> entry;
		Dea d;
		int engaged = 0;
		while (it.hasNext()) {
			entry = it.next();
			d = entry.getValue();
			if (d.getStatus().equals(Status.ENGAGED))
				engaged++;
		}
		return engaged;
	}

	/**
	 * Two idle instances are held back while nothing is engaged, and one once any instance is
	 * engaged.
	 */
	private int getNeededBufferSize() {

		int engaged = getNumberOfEngaged();
		if (engaged == 0)
			return 2;
		return 1;

	}

	/**
	 * Collects IDLE instances inside the kill zone in HashMap iteration order, which has no
	 * relation to start time.
	 */
	private List<String> getShutDownCandidateIds() {
		List<String> ids = new ArrayList<String>();
		Iterator<Map.Entry<String, Dea>> it = deatable.entrySet().iterator();

		Map.Entry<String, Dea> entry;
		Dea d;
		while (it.hasNext()) {
			entry = it.next();
			d = entry.getValue();
			if (d.getStatus().equals(Status.IDLE)) {
				if (d.isInSmartKillZone(smartkill))
					ids.add(d.getInstance_id());
			}
		}
		return ids;
	}
	private int getNumberOfIdles() {
		int result=0;
		Iterator<Map.Entry<String, Dea>> it = deatable.entrySet().iterator();

		Map.Entry<String, Dea> entry;
		Dea d;
		while (it.hasNext()) {
			entry = it.next();
			d = entry.getValue();
			if (d.getStatus().equals(Status.IDLE))
				result++;
		}
		return result;
	}
	public void collectDEAs(){
		int buf_size = getNeededBufferSize();
		List<String> ids = getShutDownCandidateIds();
		// Only kill-zone candidates count toward the buffer; with nothing engaged and three
		// candidates, two are kept and one is stopped, while fewer candidates than the buffer
		// stops nothing.
		if(ids.size()>=buf_size){
			// keep the first buf_size idle instances as a buffer
			for(int i=0;i<buf_size;i++){
				ids.remove(0);
			}
			for(String s : ids){
				// The entry leaves the table before the stop call, so a later dea.stopped for the
				// same id finds nothing to remove.
				removeDea(s);
				iCloudAdapter.stopInstance(s);
				System.out.println("Found redundant instance with id: "+s);			

			}
		}
			
	}
	
}
