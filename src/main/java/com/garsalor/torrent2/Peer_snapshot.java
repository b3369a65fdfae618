/*
 * Holds one peer's details as plain values fixed at construction and read back through getters,
 * with no setters or other behaviour.
 */
package com.garsalor.torrent2;

public class Peer_snapshot{
	private String country, IP_address, client;
	private long downloadedBytes, uploadedBytes;
	/**
	 * The transfer rates are held as int while the byte totals use long.
	 */
	private int port, dlRate, upRate;
	private float progress;

	/**
	 * Arguments are stored as given with no checks; note the order puts port right after the
	 * address and the two int rates before the two long byte totals, so callers must not swap
	 * them.
	 */
	public Peer_snapshot(String country, String IP_address, int port, String client, float progress, int dlRate, int upRate, long downloadedBytes, long uploadedBytes){
		this.country  = country;
		this.IP_address = IP_address;
		this.port = port;
		this.client = client;
		this.progress = progress;
		this.dlRate = dlRate;
		this.upRate = upRate;
		this.downloadedBytes = downloadedBytes;
		this.uploadedBytes = uploadedBytes;
	}


	public String getCountry(){
		return country;
	}

	public String getIPAddress(){
		return IP_address;
	}

	public int getPort(){
		return port;
	}
	
	public String getClient(){
	    return client;
	}
	
	public float getProgress(){
	    return progress;
	}
	
	public int getDLRate(){
	    return dlRate;
	}
	
	public int getUPRate(){
	    return upRate;
	}
	
	public long getDownloadedBytes(){
	    return downloadedBytes;
	}
	
	public long getUploadedBytes(){
	    return uploadedBytes;
	}
}
