package com.sap.jpaas.clouddirector.platform;

import com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter.CloudFoundryAdapter;
import com.sap.jpaas.clouddirector.platform.adapter.PlatformAdapter;

public class PlatformManager {

    /**
    * Factory-pattern. Produces the needed PlatformAdapter
    * and returns it to the caller.
    * 
    * When you add one, just extend 
    * PlatformAdapter as the other ones and make them implement
    * the, as for know, common methods
    * 
    * @param platform
    * @return platform_adapter:PlatformAdapter
    * @throws Exception 
    */
    public static PlatformAdapter getPlatformAdapter(String platform) throws Exception {
        PlatformAdapter platform_adapter = null;

        //here goes the adapters
        if (platform.equals("Cloud Foundry")) {
			    // The adapter is returned unconfigured; setOptions must be called before any other
			    // method, since they use fields that only setOptions creates.
			    platform_adapter = new CloudFoundryAdapter();
        } else {
            // Only the exact, case-sensitive name "Cloud Foundry" is accepted; any other name
            // throws, and a null name throws NullPointerException from equals.
            throw new Exception("Platform: " 
                + platform + " Not supported");
        }
        
        return platform_adapter;
    }
}
