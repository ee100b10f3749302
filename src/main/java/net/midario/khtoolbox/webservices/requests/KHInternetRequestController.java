package net.midario.khtoolbox.webservices.requests;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

/**
 * The KHInternetRequestController is a singleton that handles a waiting list of requests
 * handled by a FIFO system.  On execution of this Controller's addRequest() method, the Request is
 * placed on a wait list, prioritized by 1) priority level and 2) FIFO chronology.  If no Requests
 * are on the wait list, then a background worker thread is started to handle the the requests, and
 * those worker threads are available for more requests to be stacked.  If there are no more items
 * to be handled by the KHInternetRequestController, then the worker thread is stopped.
 * 
 * One the return of the execution of the HttpResponse, first instantiated by the calls that
 * implemented {@link KHBaseRequest}, upon the return of an execute() call, another background
 * thread is created which will process the return content of each request, once again, based on
 * the above paradigm.  However, these content processing threads will pop Requests from the queue
 * and execute the corresponding KHInternetRequestCallback.handleResponse() call.
 * 
 *
 */
public class KHInternetRequestController {
	/**
	 * instance of the KHInternetRequestController
	 */
	private static KHInternetRequestController _instance;
	
	/**
	 * The initial capacity of the request queues.
	 */
	private static final int INITIAL_QUEUE_SIZE = 12;

    /**
     * Static so the static helpers below can read it. Enabling it through any caller affects every
     * use of the class.
     */
    private static boolean _logErrors;

	/**
	 * A PriorityQueue that handles the list of requests to process.  This queue is composed of the
	 * different the HTTP request types making up each call.
	 */
	private PriorityQueue<KHInternetRequest> _downloadRequests;
	
	/**
	 * When a Request has been executed by the download worker thread, its body
	 * will be processed by a background worker thread.  These Requests
	 * wait in this queue, prioritized by Request priority and Request
	 * chronology.
	 */
	private PriorityQueue<KHInternetRequest> _requestsToProcess;
	
	/**
	 * The lock object for the download background worker thread.
	 */
	private Lock _downloadLock;
	
	/**
	 * The lock object for the response processing background worker thread.
	 */
	private Lock _responseLock;
	
	/**
	 * _isDownloaderRunning lets us know whether or not there is
	 * a currently running background worker thread handling the _downloadRequests
	 * waitlist.
	 */
	private boolean _isDownloaderRunning;
	
	/**
	 * _isResponseProcessorRunning lets us know whether or not there is
	 * a currently running background worker thread handling the response
	 * waitlist.
	 */
	private boolean _isResponseProcessorRunning;

	/**
	 * Sets up the two PriorityQueues to hold the list of incoming requests and
	 * downloaded server responses awaiting processing.  Both queues
	 * are prioritized by Request priority level and then by creation timestamp.  
	 * Finally, turns error logging off.
	 */
	private KHInternetRequestController() {
		// A negative result puts lhs first. The order is HIGH, then NORMAL, then LOW, and within
		// one priority the earlier creation time goes first.
		Comparator<KHInternetRequest> comparator = new Comparator<KHInternetRequest>() {
			public int compare(KHInternetRequest lhs, KHInternetRequest rhs) {
				int i = -1;
				KHRequestBuilder.RequestPriority p1 = lhs.getPriority();
				KHRequestBuilder.RequestPriority p2 = rhs.getPriority();
				
				if (p1 != p2) {
					if (p1 == KHRequestBuilder.RequestPriority.HIGH) {
						return i;
					} else if (p2 == KHRequestBuilder.RequestPriority.HIGH) {
						return 1;
					} else {
						// Priorities differ and neither is HIGH here, so one is NORMAL and the
						// other LOW.
						if (p1 == KHRequestBuilder.RequestPriority.NORMAL) {
							return i;
						} else if (p2 == KHRequestBuilder.RequestPriority.NORMAL) {
							return 1;
						}
					}
				}
				
				long difference = lhs.getCreationTime() - rhs.getCreationTime();
				// Only the sign of the long difference is used, because casting it to int could
				// flip the sign. A difference of 3000000000 would become negative as an int.
				i = (difference >= 0) ? ((difference > 0) ? 1 : 0) : -1; 
				
				return i;
			}
		};
		
		// PriorityQueue is not thread-safe. Each queue is touched only while holding its own lock.
		// Only poll() respects priority order; iteration does not.
		_downloadRequests = new PriorityQueue<KHInternetRequest>(INITIAL_QUEUE_SIZE, comparator);
		_requestsToProcess = new PriorityQueue<KHInternetRequest>(INITIAL_QUEUE_SIZE, comparator);
		
		_downloadLock = new ReentrantLock();
		_responseLock = new ReentrantLock();

        // Logging starts off; getInstanceWithLogging turns it on afterwards.
        _logErrors = false;
	}
	
	/*
	 * KHInternetRequestController is a Singleton
	 */
	/**
	 * Returns the instance of the KHInternetRequestController.  Because this class is a Singleton,
	 * this is the only way to reference this object.
	 * @return the KHInternetRequestController singleton instance
	 */
	public synchronized static KHInternetRequestController getInstance() {		
		// The synchronized method makes sure only one instance is ever created, even with
		// concurrent first calls.
		if (_instance == null) {
			_instance = new KHInternetRequestController();
		}
		
		return _instance;
	}

    /**
     * Returns the instance of the KHInternetRequestController.  Because this class is a Singleton,
     * this is the only way to reference this object.  Unlike the {@link #getInstance()} call, this version
     * calls set the property to {@link #_logErrors} to <b>true</b>.
     * @return the KHInternetRequestController singleton instance
     */
    public synchronized static KHInternetRequestController getInstanceWithLogging() {
        if (_instance == null) {
            _instance = new KHInternetRequestController();
        }
        // Applies to the shared instance and stays on for all later callers, including those using
        // getInstance().
        _instance.setLogging(true);

        return _instance;
    }

    /**
     * The logging property {@link #_logErrors} controls whether or not the handling of canned
     * errors during will be logged or not, such as pulling back data from the HTTP server.
     * By default this value is <b>false</b>.
     * @param logErrors whether or not to log canned errors.
     */
    public void setLogging(boolean logErrors) {
        _logErrors = logErrors;
    }
	
	/**
	 * Queues a KHInternetRequest for execution.  The KHInternetRequest is first checked for
	 * null.  Then it checks to see if it is a duplicate.
	 * <b>Note</b>: Here, the call in {@link KHBaseRequest}<b>.equals()</b> is used to 
	 * establish an identity check for duplicate requests.  The {@link KHBaseRequest#equals(Object)} method
	 * compares the URL for a request and the protocol being requested; two requests with the same
	 * URL and the same protocol are duplicates of each other.  A duplicate request is only queued
	 * if it reports that it can be duplicated; otherwise it is ignored.
	 * @param request the KHInternetRequest to execute 
	 * @return true if the KHInternetRequest was queued or not
	 */
	public boolean addRequest(KHInternetRequest request) {
		boolean wasAdded = false;
		
		if (request != null) {
			// The new request's flag decides, not that of the request already waiting.
			boolean canDuplicate = request.canDuplicate();
			
            _downloadLock.lock();

            try {
                // contains() uses equals(), so this compares URL and protocol. Only waiting
                // requests are checked, not ones already polled for execution or processing.
                if (_downloadRequests.contains(request)) {
                	if (canDuplicate) {
	                    _downloadRequests.add(request);
	                    wasAdded = true;
                	}
                } else {
                    _downloadRequests.add(request);
                    wasAdded = true;
                }

				// The flag is set and cleared only under _downloadLock. So at most one download
				// thread runs, and a request added after the worker finds the queue empty starts a
				// new one.
				if (!_isDownloaderRunning) {
					_isDownloaderRunning = true;
					startDownloadWorkerThread();
				}
            } finally {
                _downloadLock.unlock();
            }
		}
		
		return wasAdded;
	}
	
	/**
	 * Will remove a request on the queue, if it exists; this call is safe for threading.
	 * @param request	The request that should be removed from the queue, if it exists.
	 * @return true if the target KHInternetRequest was removed from the queue or not
	 */
	public boolean removeRequest(KHInternetRequest request) {
		boolean wasRemoved = false;
		
		if (request != null) {
			_downloadLock.lock();
			
			try {
				// remove() also matches by equals(), so it may remove a different waiting request
				// with the same URL and protocol. A request already taken by the worker is
				// unaffected.
				wasRemoved = _downloadRequests.remove(request);
			} finally {
				_downloadLock.unlock();
			}
		}
		
		return wasRemoved;
	}
	
	/**
	 * Begins the background worker thread to execute the calls stacked in the _downloadRequests
	 * KHInternetRequest wait list.
	 */
    private void startDownloadWorkerThread() {
        Thread t = new Thread() {
           public void run() {
               KHInternetRequest request = null;
               boolean done = false;

               do {
                   // Only the first pass polls here; later passes reuse the request polled at the
                   // end of the loop. It can be null if removeRequest emptied the queue before the
                   // thread started.
                   if (request == null) {
                       _downloadLock.lock();

                       try {
                           request = _downloadRequests.poll();
                       } finally {
                           _downloadLock.unlock();
                       }
                   }

                   // Runs outside the lock so addRequest and removeRequest are not blocked during
                   // the network call.
                   processRequest(request);

                   _downloadLock.lock();

                   try {
                       request = _downloadRequests.poll();
                       if (request == null) {
                           done = true;
                           _isDownloaderRunning = false;
                       }
                   } finally {
                       _downloadLock.unlock();
                   }
               } while(!done);
           }
        };
        t.start();
    }

	/**
	 * Contains the call to execute a KHInternetRequest and the exteral call to
	 * add the request to the processing queue.
	 */
	private void processRequest(KHInternetRequest request) {
		if (request != null) {
			// Blocking network call on the download thread. Handing the result to a separate
			// thread keeps callbacks from delaying the next download.
			request.executeRequest();
			
			_responseLock.lock();
			try {
				_requestsToProcess.add(request);
				if (!_isResponseProcessorRunning) {
					_isResponseProcessorRunning = true;
					// Same single-thread rule as the downloader, guarded by _responseLock.
					startProcessWorkerThread();
				}
			} finally {
				_responseLock.unlock();
			}
		}
	}

	/**
	 * Begins the background worker thread that calls processResults() on each executed
	 * KHInternetRequest in the _requestsToProcess wait list, handing either the HttpResponse
	 * or an error to the request's callback.
	 */
	private void startProcessWorkerThread() {
		Thread t = new Thread() {
			public void run() {
				KHInternetRequest request = null;
				boolean done = false;
				
				do {
					if (request == null) {
						_responseLock.lock();
						try {
							request = _requestsToProcess.poll();
						} finally {
							_responseLock.unlock();
						}
					}
					// Never null here. This thread starts only after an add under _responseLock,
					// and only this loop removes from _requestsToProcess. Callbacks therefore run
					// on this background thread, one at a time.
					request.processResults();
					_responseLock.lock();
					try {
						request = _requestsToProcess.poll();
						if (request == null) {
							done = true;
							_isResponseProcessorRunning = false;
						}
					} finally {
						_responseLock.unlock();
					}
				} while(!done);
			}
		};
		t.start();
	}
	
	/**
	 * Checks if a HttpResponse object contains the argument httpStatus code.  First it is checked
	 * if both the HttpResponse and StatusLine objects are not null, and if they are not, it is then
	 * determined if the argument httpStatus is the same as the StatusLine's getStatusCode().
	 * @param response an HttpResponse object
	 * @param httpStatus the HTTP status code to check the response against
	 * @return true if the @response's status code and @httpStatus get matching status codes
	 */
	public static boolean doesMatchHttpResponse(HttpResponse response, int httpStatus) {
		boolean isMatch = false;
		
		if (response != null) {
			StatusLine sl = response.getStatusLine();
			
			if (sl != null) {
				// Mismatches are only logged, and only when logging is on; the caller just sees
				// false.
				if(sl.getStatusCode() == httpStatus) {
					isMatch = true;
				} else if (_logErrors) {
                    Log.e("KHInternetRequestController.doesMatchHttpResponse()", "HttpStatus match not met; " +
                        "expected " + httpStatus + " received " + sl.getStatusCode());
                }
			} else if (_logErrors) {
                Log.e("KHInternetRequestController.doesMatchHttpResponse()", "The StatusLine was null.");
            }
		} else if (_logErrors) {
            Log.e("KHInternetRequestController.doesMatchHttpResponse()", "HttpResponse argument is null.");
        }
		
		return isMatch;
	}

	/**
	 * Retrieves a String from the @entity object.  Returns the blank String
	 * "" if there is a parsing error for the String, or if the @entity is
	 * null.
	 * @param entity a HttpEntity
	 * @return a String Json string.
	 */
	public static String getStringFromHttpEntity(HttpEntity entity) {
		String response = null;

		if (entity != null) {
			BufferedReader reader = null;

			try {
				// The body is always decoded as UTF-8, whatever charset the entity declares.
				reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
				StringBuilder builder = new StringBuilder();

				// readLine drops line terminators, so "a\nb" becomes "ab".
				for (String temp = reader.readLine(); temp != null; temp = reader.readLine()) {
					builder.append(temp);
				}

				response = builder.toString();
			} catch (Exception e) {
                if (_logErrors) {
                    Log.e("KHInternetRequestController.getStringForHttpEntity()", e.getMessage());
                }
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
                        if (_logErrors) {
                            Log.e("KHInternetRequestController.getStringForHttpEntity()", "Error closing reader.");
                        }
					}
				}
			}
		} else if (_logErrors) {
            Log.e("KHInternetRequestController.getStringForHttpEntity()", "The HttpEntity was null");
        }

		return (response != null) ? response : "";
	}
}
