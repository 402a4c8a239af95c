/*
 * Holds one application record as a mutable, serializable bean. It carries the owner, name,
 * framework and runtime, resource sizes, state and package hashes, environment and metadata text,
 * timestamps, a lock version and a run count. Values come in through one of the constructors or
 * through the setters and go out through the getters. No method checks, converts or derives
 * anything, so each field holds whatever the caller last stored.
 */
package com.sap.jpaas.clouddirector.platform.adapter.CloudFoundryAdapter.database;

import java.io.Serializable;
import java.util.Date;

public class Apps implements Serializable {

	/**
	 * This is a primitive, so an instance made by the no-argument constructor reports 0 here until
	 * setId is called.
	 */
	private int id;
	/**
	 * This and most fields below are boxed, so null can mean "not set"; only id and runCount start
	 * at 0 instead.
	 */
	private Integer ownerId;
	private String name;
	private String framework;
	private String runtime;
	private Integer memory;
	private Integer instances;
	private String state;
	private String packageState;
	private String packageHash;
	private String environmentJson;
	private String metadata;
	/**
	 * A null stored here is returned as null, and unboxing it into a boolean throws
	 * NullPointerException.
	 */
	private Boolean externalSecret;
	/**
	 * Date is mutable and is stored by reference, so later changes to the caller's Date object
	 * show through this field.
	 */
	private Date createdAt;
	private Date updatedAt;
	private String stagedPackageHash;
	private Integer fileDescriptors;
	private Integer diskQuota;
	private Integer lockVersion;
	private int runCount;

	/**
	 * Leaves every boxed field null and id and runCount at 0.
	 */
	public Apps() {
	}

	/**
	 * Sets only the two primitives; every other field stays null until its setter is called.
	 */
	public Apps(int id,int runCount) {
		this.id = id;
		this.runCount=runCount;
	}

	/**
	 * Each argument is assigned to the field of the same name. Several neighbouring parameters
	 * share a type (String, Integer), so swapped arguments still compile and silently land in the
	 * wrong fields.
	 */
	public Apps(int id,Integer ownerId,String name,String framework,String runtime,Integer memory,Integer instances,
			String state,String packageState,String packageHash,String environmentJson,String metadata,Boolean externalSecret,
			Date createdAt,Date updatedAt,String stagedPackageHash,Integer fileDescriptors,Integer diskQuota,Integer lockVersion,int runCount) {
		this.id=id;
		this.ownerId=ownerId;
		this.name=name;
		this.framework=framework;
		this.runtime=runtime;
		this.memory=memory;
		this.instances=instances;
		this.state=state;
		this.packageState=packageState;
		this.packageHash=packageHash;
		this.environmentJson=environmentJson;
		this.metadata=metadata;
		this.externalSecret=externalSecret;
		this.createdAt=createdAt;
		this.updatedAt=updatedAt;
		this.stagedPackageHash=stagedPackageHash;
		this.fileDescriptors=fileDescriptors;
		this.diskQuota=diskQuota;
		this.lockVersion=lockVersion;
		this.runCount=runCount;
	}

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Integer getOwnerId() {
		return this.ownerId;
	}

	public void setOwnerId(Integer ownerId) {
		this.ownerId = ownerId;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFramework() {
		return this.framework;
	}

	public void setFramework(String framework) {
		this.framework = framework;
	}

	public String getRuntime() {
		return this.runtime;
	}

	public void setRuntime(String runtime) {
		this.runtime = runtime;
	}

	public Integer getMemory() {
		return this.memory;
	}

	public void setMemory(Integer memory) {
		this.memory = memory;
	}

	public Integer getInstances() {
		return this.instances;
	}

	public void setInstances(Integer instances) {
		this.instances = instances;
	}

	public String getState() {
		return this.state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getPackageState() {
		return this.packageState;
	}

	public void setPackageState(String packageState) {
		this.packageState = packageState;
	}

	public String getPackageHash() {
		return this.packageHash;
	}

	public void setPackageHash(String packageHash) {
		this.packageHash = packageHash;
	}

	public String getEnvironmentJson() {
		return this.environmentJson;
	}

	public void setEnvironmentJson(String environmentJson) {
		this.environmentJson = environmentJson;
	}

	public String getMetadata() {
		return this.metadata;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	/**
	 * Can return null, for example after either short constructor.
	 */
	public Boolean getExternalSecret() {
		return this.externalSecret;
	}

	public void setExternalSecret(Boolean externalSecret) {
		this.externalSecret = externalSecret;
	}

	/**
	 * Returns the stored Date itself, so a caller that modifies it changes this object's state.
	 */
	public Date getCreatedAt() {
		return this.createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Date getUpdatedAt() {
		return this.updatedAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}

	public String getStagedPackageHash() {
		return this.stagedPackageHash;
	}

	public void setStagedPackageHash(String stagedPackageHash) {
		this.stagedPackageHash = stagedPackageHash;
	}

	public Integer getFileDescriptors() {
		return this.fileDescriptors;
	}

	public void setFileDescriptors(Integer fileDescriptors) {
		this.fileDescriptors = fileDescriptors;
	}

	public Integer getDiskQuota() {
		return this.diskQuota;
	}

	public void setDiskQuota(Integer diskQuota) {
		this.diskQuota = diskQuota;
	}

	public Integer getLockVersion() {
		return this.lockVersion;
	}

	public void setLockVersion(Integer lockVersion) {
		this.lockVersion = lockVersion;
	}

	public int getRunCount() {
		return this.runCount;
	}

	public void setRunCount(int runCount) {
		this.runCount = runCount;
	}

}
