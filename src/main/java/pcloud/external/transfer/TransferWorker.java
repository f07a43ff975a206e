/*
 * Runs one share of a TransferThread's queued transfers on its own thread, performing each with
 * the upload or download routine that its command and method select. It takes exactly endIndex
 * minus startIndex requests from the shared blocking queue, one per index; for 2 and 5 it waits
 * for and handles three. The session is opened before the first transfer and closed in finally,
 * whether the loop ends normally, on the first failed transfer or on interruption.
 */
package pcloud.external.transfer;

import pcloud.external.session.SessionUtils;

/*
 * Transmit Worker Thread
 * 1. set session
 * 2. transmit
 * 3. unset session
 */
public final class TransferWorker implements Runnable
{
	
	private TransferThread transmitter;
	private int 		endIndex;
	private int 		startIndex;
	
	/*
	 * Transmit Worker Thread Constructor
	 */
	public TransferWorker(TransferThread transmitter, int startIndex, int endIndex)
	{
		this.transmitter = transmitter;
		this.startIndex 	= startIndex;
		this.endIndex 	= endIndex;
		
	}
	
	/*
	 * Transmit Worker Thread, run
	 */
	@Override
	public final void run()
	{
		TransferThread.logger.debug("ExternalStorage transmission starts");
		try
		{
			SessionUtils.onTransferStart();

			for(int idx = startIndex; idx < endIndex; idx++)
			{
				// take blocks until a request is queued. setCurrentRequest records it under idx
				// before the transfer starts.
				TransferRequest request = transmitter.requestQueue.take();
				boolean output = true;

				transmitter.setCurrentRequest(idx, request);
				if(request.getCommand().equals("UploadFile"))
				{
					if(request.getMethod().equals("PUT"))
						output = TransferThread.uploadPut(transmitter, request);
					else if(request.getMethod().equals("POST"))
						output = TransferThread.uploadPost(transmitter, request);
					else
					{
						output = false;
						TransferThread.logger.error("Command is Upload but method is not put or post :"+request.getMethod());
						transmitter.reportStatus("STOPPED", "ETC", "-800012");
					}
				}
				else if(request.getCommand().equals("DownloadFile"))
				{
					if(request.getMethod().equals("GET"))
						output = transmitter.download(request);
					else
					{
						output = false;
						TransferThread.logger.error("Command is Download but method is not get : "+ request.getMethod());
						transmitter.reportStatus("STOPPED", "ETC", "-80001C");
					}
				}
				else
				{
					output = false;
					transmitter.reportStatus("STOPPED", "ETC", "-80001D");
				}

				// The first failure ends the worker, and the remaining indexes are not taken from
				// the queue.
				if(!output)
				{
					TransferThread.logger.error("performTransmit error...");
					return;
				}
			}
		}
		
		catch (InterruptedException e) 
		{
        //Do nothing
        	return;
		}
		catch(Exception e)
		{
			TransferThread.logger.error(e.getMessage(), e);
		}
		finally
		{
			SessionUtils.onTransferEnd();
		}
	}
}
