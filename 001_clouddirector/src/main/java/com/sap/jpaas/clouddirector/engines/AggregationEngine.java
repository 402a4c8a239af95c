/*
 * Drains the shared list of decoded reply messages, groups the usable ones by droplet and index,
 * and sums their cpu, mem and disk values. It then averages each group and saves one Usage per
 * group through the DatabaseAdapter. aggregateUsages is the only entry point: it takes a copy of
 * the pool and clears it before any grouping starts. A message is used only when it has a "stats"
 * map that contains a "usage" map.
 */
package com.sap.jpaas.clouddirector.engines;

import com.sap.jpaas.clouddirector.adapters.dbadapter.DatabaseAdapter;
import com.sap.jpaas.clouddirector.adapters.dbadapter.Usage;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;

public class AggregationEngine {
	
	private DatabaseAdapter dbAdapter;
	/**
	 * The same list instance the caller hands in; MonitoringEngine adds replies to it, and each
	 * aggregation round empties it.
	 */
	private List<HashMap<String,Object>> messagepool;
	
	
	public AggregationEngine(DatabaseAdapter dbAdapter,List<HashMap<String,Object>> messagepool ){
		this.dbAdapter=dbAdapter;
		this.messagepool=messagepool;
	}
	
	//hashmap value
	private class Group{
		/**
		 * How many messages have been folded into u; it starts at 1 for the message that created
		 * the group, and averageUsage divides by it.
		 */
		private int count;
		private Usage u;
		
		public Group(Usage u){
			count=1;
			this.u=u;
		}
		
		/**
		 * Adds to the running sums held in the Usage and returns this, so the put in saveUsages
		 * stores the same object again.
		 */
		public Group update(double cpu,double mem,int disk){
			u.setCpu_usage(u.getCpu_usage()+cpu);
			u.setMem_usage(u.getMem_usage()+mem);
			u.setDisk_usage(u.getDisk_usage()+disk);
			count++;
			return this;
		}
		
		public int getCount(){
			return count;
		}
		
		public Usage getU() {
			return u;
		}
	}
	
	/**
	 * Copies the entries into a fresh list and then clears the shared one, so messages added after
	 * this point wait for the next round.
	 */
	private List<HashMap<String,Object>> resetUsagePool(){
		List<HashMap<String,Object>> pool =new ArrayList<HashMap<String,Object>>();
		for(HashMap<String,Object> o:messagepool){
			pool.add(o);
		}
		messagepool.clear();
		return pool;
	}
	
	
	public void aggregateUsages() throws JsonGenerationException, JsonMappingException, IOException{
		List<HashMap<String,Object>> pool =resetUsagePool();
		saveUsages(pool);
	}
	
	
	/**
	 * Always returns null, and aggregateUsages ignores the result.
	 */
	private HashMap<String,Object> saveUsages(List<HashMap<String,Object>> messages){
		HashMap<String,Group> groups=new HashMap<String,Group>();
		HashMap<String,Object> u=null;
		
		
		//group messages by the application id and instance number
		for(HashMap<String,Object> o:messages){
			u = (HashMap<String,Object>)o.get("stats");
			if(u!=null && u.containsKey("usage")){
				u=(HashMap<String,Object>)u.get("usage");
				
				// The casts require droplet and index to be Integer, cpu and mem to be Double and
				// disk to be Integer; any other type throws ClassCastException.
				int app_id = (Integer)o.get("droplet");
				int instance_index = (Integer) o.get("index");
				double cpu_usage = (Double)u.get("cpu");
				double mem_usage = (Double)u.get("mem");
				int disk_usage = (Integer)u.get("disk");
				// For example, droplet 7 with index 2 gives the key "7_2", so all reports from
				// that one instance share a group.
				String hashvalue = ""+app_id+"_"+instance_index;
				
				if(groups.containsKey(hashvalue)){
					groups.put(hashvalue, groups.get(hashvalue).update(cpu_usage, mem_usage, disk_usage));
				}else{
					groups.put(hashvalue, new Group(new Usage(app_id,instance_index,cpu_usage,mem_usage,disk_usage)));
				}

			}
		}
		
		Collection<Group> c = groups.values();
		Iterator<Group> itr = c.iterator();
		Group temp;
		while(itr.hasNext()){
			
			temp = itr.next();

			// Each group is averaged and saved once, in HashMap iteration order, which is
			// unspecified.
			dbAdapter.saveUsage(averageUsage(temp));
			
		}

		
		return null;
	}
	
	/**
	 * Overwrites the group's Usage with averages. With count 2 and a memory sum of 4112, the
	 * result is 4112/2/1024 = 2.01. Disk uses int division and truncates: 3000/2/1024 = 1.
	 */
	private Usage averageUsage(Group group) {
		int count=group.getCount();
		Usage u=group.getU();
		
		double avg_cpu=u.getCpu_usage()/count;avg_cpu=roundTwoDecimals(avg_cpu);u.setCpu_usage(avg_cpu);
		double avg_mem=u.getMem_usage()/count/1024;avg_mem=roundTwoDecimals(avg_mem);u.setMem_usage(avg_mem);
		int avg_disk=u.getDisk_usage()/count/1024;u.setDisk_usage(avg_disk);
		
		return u;
	}
	
	
	
	
	private double roundTwoDecimals(double d)
	{
		// Locale.ROOT keeps '.' as the decimal separator so that Double.valueOf can parse the
		// text; 2.0078 formats as "2.01".
		DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
		return Double.valueOf(twoDForm.format(d));
	}
}
