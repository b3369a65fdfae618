/*
 * Holds four integer parts of an address, read one by one through getters or joined with dots by
 * getStringNotation.
 */
package com.garsalor.torrent2;

public class IP_entry {
	//Members
	private int one, two, three, four;
	//Constructor
	public IP_entry(int one, int two, int three, int four){
		this.one = one;
		this.two = two;
		this.three = three;
		this.four = four;
	}
	//Methods
	public int getFirstEntry(){return one;}
	public int getSecondEntry(){return two;}
	public int getThirdEntry(){return three;}
	public int getFourthEntry(){return four;}
	/**
	 * Return IP in std notation (192.168.0.1)
	 * @return dotted-decimal string
	 */
	public String getStringNotation(){
		// Each part is printed as given, without range checks; for example, parts 10, 0, 0, 1
		// yield 10.0.0.1.
		return Integer.toString(one)+"."+Integer.toString(two)+"."+Integer.toString(three)+"."+Integer.toString(four);
	}
}
