/*
 * Answers a stack-frames query that gives a thread ID, a first frame and a frame count. The count
 * is resolved and clamped, and EventAndRequestState fills a flat array of six longs per frame.
 * Each entry is written out as the thread ID, the frame ID and a Location. The number of frames
 * written is whatever the lookup actually returned, which can be fewer than requested.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.DebugThread;
import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

import jdwp.Location;
import jdwp.MiscSizes;

public class ThreadFramesRequestManager extends RequestManager {

	private int threadID;
	private int nbFrames; //nb of frames to retrieve
	private int startFrame; //first frame to retrieve

	public ThreadFramesRequestManager(RequestMediator mediator) {
		super(mediator);
	}

	public void manageRequest(int requestId,int dataLength,byte[][] dataBufs) {
		byte[] data = dataBufs[EventAndRequestState.DATA_BUFFER_IDX];
		int i = 0;
		this.threadID		= BitManipulation.getInt(data,i,true); i += 4;
		this.startFrame		= BitManipulation.getInt(data,i,true); i += 4;
		short error = 0;
		// A count of -1 asks for every frame from startFrame to the end. With 10 frames and
		// startFrame 3, nbFrames becomes 10 - 3 = 7. If the thread is unknown, the error is
		// recorded and the count stays -1.
		int nbFrames = this.nbFrames = BitManipulation.getInt(data,i,true);
		if(nbFrames == -1){
			nbFrames = EventAndRequestState.getNbStackFrames(this.threadID);
			if(nbFrames==-1) error = ERROR_INVALID_THREAD;
			else nbFrames -= this.startFrame;
		}
		int startFrame = this.startFrame;
		// A negative start, or a count made negative by the -1 case (for example startFrame 12
		// with 10 frames gives -2), is turned into an empty request.
		if(startFrame<0 || nbFrames<0){
			//out of range request: nothing to send
			startFrame = 0;
			nbFrames = 0;
		}
		if(nbFrames>1000) nbFrames = 1000; //cap the number of frames sent in one reply
		Reply reply = new Reply(dataBufs,requestId);
		long[] frames = null;
		int noRetrievedFrames = -1;
		if(error == 0){
			//each frame takes 6 slots: frame id followed by the location fields
			frames = new long[nbFrames*MiscSizes.THREADS_FRAME_WIDTH];
			noRetrievedFrames = EventAndRequestState.getFrames(this.threadID,frames,startFrame,nbFrames);
			if(noRetrievedFrames<0){
				//-1 = invalid thread
				reply.putInt(0);
				error = ERROR_INVALID_THREAD;
			}
			else{
				if(noRetrievedFrames<nbFrames){
					DebugThread.debug("Retrieved " + (nbFrames-noRetrievedFrames) + " less frames than requested");
				}
				reply.putInt(noRetrievedFrames);
				// The body advances i five more times on top of the loop's own i++, so each pass
				// consumes one six-slot entry. Slot 0 is the frame ID, and slots 1 to 5 are the
				// Location's type byte, three ints and the trailing long. With 2 frames, i takes
				// the values 0 and 6 and stops at 12.
				for(i = 0; i<noRetrievedFrames*MiscSizes.THREADS_FRAME_WIDTH; i++){
					reply.putInt(this.threadID);
					reply.putInt((int)frames[i]);
					new Location((byte)frames[++i],(int)frames[++i],(int)frames[++i],(int)frames[++i],frames[++i]).put(reply);
				}
			}
		}
		// The error is applied after the body is written, and it stays 0 when frames were sent.
		reply.setError(error);
		reply.send();
	}

	public String toString() {
		return super.toString();
	}

}
