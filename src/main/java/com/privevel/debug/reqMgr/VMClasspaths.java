/*
 * Replies with the working directory, then the class path entries and the boot class path entries,
 * all taken from system properties. Each list is preceded by an element count. The count is
 * written after the list, into 4 bytes skipped in advance.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.support.Reply;

public class VMClasspaths extends RequestManager {

	public VMClasspaths(RequestMediator mediator) {
		super(mediator);
	}

	public void manageRequest(int requestId,int dataLength,byte[][] dataBufs) {
		String bootpath = System.getProperty("sun.boot.class.path");
		String classpath = System.getProperty("java.class.path");
		String basedir = System.getProperty("user.dir");
		// Only the first character of the separator property is used to split both paths.
		char pathsep = System.getProperty("path.separator").charAt(0);
		Reply reply = new Reply(dataBufs,requestId);
		if(basedir!=null){
			reply.putString(basedir);
		}
		else{ //should never happen
			reply.putInt(0);
		}
		// Remembers where the class path count goes and reserves 4 bytes for it, because the count
		// is known only after splitting.
		int nbPathEltOffset = reply.getOffset();
		reply.skip(4);
		int count = 0;
		if(classpath!=null){
			// Each pass takes the text up to the next separator and moves i one past it. For
			// "a.jar:b.jar" with ':' this gives "a.jar" (i becomes 6), then "b.jar" (indexOf
			// returns -1, so i is set to 11 and then 12), so count is 2. A trailing separator adds
			// no empty entry, but "a::b" yields an empty string between the two separators.
			for(int i = 0,j,length = classpath.length(); i<length; count++ ){
				j = i;
				i = classpath.indexOf(pathsep,j);
				if(i==-1){
					i = length;
				}
				reply.putString(classpath.substring(j,i++));
			}
		}
		else { //should never happen
			reply.putInt(0);
		}
		reply.setInt(count,nbPathEltOffset);
		// The boot path list repeats the same reserve-then-fill pattern, with a fresh count slot
		// after the class path entries.
		nbPathEltOffset = reply.getOffset();
		reply.skip(4);
		count = 0;
		if(bootpath!=null) {
			for(int i = 0,j,length = bootpath.length(); i<length; count++ ){
				j = i;
				i = bootpath.indexOf(pathsep,j);
				if(i==-1){
					i = length;
				}
				reply.putString(bootpath.substring(j,i++));
			}
		}
		reply.setInt(count,nbPathEltOffset);
		reply.send();
	}

}
