/*
 * Holds one process-wide factory that callers register once through registerInstance, while
 * getInstance returns null until that happens; each factory lazily builds and then keeps a single
 * record selection service.
 */
package pl.com.norveno.android.amldata;

public class RecordSelectionServiceFactory {
	
private static RecordSelectionServiceFactory instance = null;
	
	public static RecordSelectionServiceFactory getInstance() {
		return instance;
	}
	
	public static final RecordSelectionServiceFactory DEFAULT_INSTANCE = new RecordSelectionServiceFactory();
	
	public static synchronized void registerInstance(RecordSelectionServiceFactory service) {
		if(service == null) {
			throw new IllegalArgumentException("Service cannot be a null value.");
		}
		if(instance != null) {
			throw new IllegalStateException("Service instance cannot be registered twice.");
		}
		instance = service;
	}
	
	protected RecordSelectionServiceFactory() {
	}
	
	private RecordSelectionService service = null;
	public RecordSelectionService getService() {
		synchronized (this) {
			// The service is created on the first call, under the factory's own lock, so every
			// later call returns that same object.
			if(service == null) {
				service = new DorvoZaRecordSelectionService();
			}
		}
		return service;
	}

}
