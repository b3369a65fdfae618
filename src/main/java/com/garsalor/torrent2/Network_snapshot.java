/*
 * Holds one reading of download rate, upload rate and DHT node count, set in the constructor and
 * never changed afterwards, since only getters are exposed.
 */
package com.garsalor.torrent2;

public class Network_snapshot{
	private long downloadRate, uploadRate, DHT_nodes;
	public Network_snapshot(long downloadRate, long uploadRate, long DHT_nodes){
		this.downloadRate = downloadRate;
		this.uploadRate = uploadRate;
		this.DHT_nodes = DHT_nodes;
	}

	public long getDownloadRate(){
		return downloadRate;
	}

	public long getUploadRate(){
		return uploadRate;
	}

	public long getDHTNodes(){
		return DHT_nodes;
	}

}
