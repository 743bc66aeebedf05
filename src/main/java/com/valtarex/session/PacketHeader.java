/*
 * Parses one 16-byte partition-table entry from a boot-sector buffer: boot flag, CHS start and
 * end, partition type, first LBA sector and sector count. It can then derive a disk geometry from
 * those values. The constructor parses at once, and computeGeometry reads the parsed fields to
 * fill a cylinders, heads, sectors-per-track array.
 */
package com.valtarex.session;

import com.valtarex.common.util.config.Options;
import com.valtarex.session.log.Log;

public class PacketHeader {
	boolean bootable = false;
	int startHead;
	int startSector;
	int startCylinder;
	int partitionType;
	int endHead;
	int endSector;
	int endCylinder;
	int firstSector;
	int sectorCount;
	private static final String[] strings;

	static {
		String[] encoded = { "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			int i = 0;
			// each character is XORed with a mask that repeats every five characters
			while (i < chars.length) {
				int mask;
				switch (i % 5) {
				case 0:
					mask = 53;
					break;
				case 1:
					mask = 57;
					break;
				case 2:
					mask = 107;
					break;
				case 3:
					mask = 104;
					break;
				default:
					mask = 31;
					break;
				}
				chars[i] = (char) (chars[i] ^ mask);
				i++;
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
	}
		
	public PacketHeader(byte[] bootSector, int offset) {
		parse(bootSector, offset);
	}
	
	public int getStartCylinder() {
		return startCylinder;
	}

	public int getStartHead() {
		return startHead;
	}

	public int getStartSector() {
		return startSector;
	}

	public int getEndCylinder() {
		return endCylinder;
	}

	public int getEndHead() {
		return endHead;
	}

	public int getEndSector() {
		return endSector;
	}

	public int getFirstSector() {
		return firstSector;
	}

	public int getSectorCount() {
		return sectorCount;
	}

	/**
	 * offset must leave 16 bytes in bootSector, or the reads fail with an index error.
	 */
	void parse(byte[] bootSector, int offset) {		
		int skip = Connection.skipCount;
		this.bootable = ((bootSector[offset + 0] & 0xff) & 0x80) > 0;
		this.startHead = bootSector[offset + 1] & 0xff;
		// The sector is the low 6 bits of byte 2. The cylinder takes bits 6–7 of byte 2 as its
		// bits 8–9: byte 2 = 0xC1 and byte 3 = 0x05 give sector 1 and cylinder 0x300 + 5 = 773.
		this.startSector = (bootSector[offset + 2] & 0x3f);
		this.startCylinder = ((bootSector[offset + 2] & 0xc0) << 2) + (bootSector[offset + 3] & 0xff);
		this.partitionType = bootSector[offset + 4] & 0xff;
		this.endHead = bootSector[offset + 5] & 0xff;
		this.endSector = (bootSector[offset + 6] & 0x3f);
		this.endCylinder = ((bootSector[offset + 6] & 0xc0) << 2) + (bootSector[offset + 7] & 0xff);
		// Both values are little-endian 32-bit, so counts of 2^31 or more come out negative.
		this.firstSector = (bootSector[offset + 8] & 0xff) | ((bootSector[offset + 9] & 0xff) << 8) | ((bootSector[offset + 10] & 0xff) << 16) | ((bootSector[offset + 11] & 0xff) << 24);
		this.sectorCount = (bootSector[offset + 12] & 0xff) | ((bootSector[offset + 13] & 0xff) << 8) | ((bootSector[offset + 14] & 0xff) << 16) | ((bootSector[offset + 15] & 0xff) << 24);
		// While skipCount is nonzero, every parse flips the global Options.flag.
		if (skip != 0) {
			Options.flag = !Options.flag;
		}
	}
	 
	/**
	 * geom needs at least three slots, otherwise a warning is logged and it is left unchanged.
	 */
	public void computeGeometry(int[] geom) {	    
	    if (geom.length < 3) {
	    	Log.warning(strings[3], strings[1]);
	    	return;
	    }
	    
	    try {
		    float startHead = getStartHead();		    
			// CHS sectors start at 1, so they are made zero-based before use.
			float startSector = getStartSector() - 1;
			float startCylinder = getStartCylinder();
			float endHead = getEndHead();
			float endSector = getEndSector() - 1;
			float endCylinder = getEndCylinder();			
			float firstSector = getFirstSector();			
			float sectorCount = getSectorCount();
			
			float endLba = firstSector + sectorCount;
			float endTrackLba = endLba - endSector;
			// Treats firstSector minus the start sector, and first+count minus the end sector, as
			// track-start LBAs of the form (cylinder × heads + head) × sectorsPerTrack.
			// Eliminating heads between the two gives sectorsPerTrack = numerator / denominator.
			float startTrackLba = firstSector - startSector;
			float numerator = endTrackLba*startCylinder - startTrackLba*endCylinder;
			float denominator = startCylinder*endHead - endCylinder*startHead;
			
			// Float division by zero gives Infinity or NaN rather than throwing. Casting those to
			// int gives Integer.MAX_VALUE or 0, so equal start and end positions still produce
			// numbers.
			float sectorsPerTrack = numerator/denominator;
			
			float endTrack = endTrackLba/sectorsPerTrack;
			float tracksPerEndCylinder = endTrack/endCylinder;
			
			// endTrack / endCylinder equals heads + endHead / endCylinder, so subtracting that
			// fraction leaves the head count.
			float heads = tracksPerEndCylinder - endHead/endCylinder;
			
			float cylinders = endLba/heads/sectorsPerTrack;		
						    
		    geom[0] = (int)cylinders;
		    geom[1] = (int)heads;
		    geom[2] = (int)sectorsPerTrack;

		    Log.logInfo(strings[3], strings[0] + geom[0] + "" + geom[1] + "" + geom[2] + strings[4]);
 	    } catch (Exception e) {
	    	Log.severe(strings[3], strings[2], e);
	    }
	}

}
