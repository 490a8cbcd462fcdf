package unnamed;

import android.app.IntentService;

/**
 * Base of the app's background services: each intent is handled in turn on a worker thread by
 * onHandleIntent, and the service stops itself when the queue is empty.
 */
public abstract class BaseIntentService extends IntentService {

    public BaseIntentService(String name) {
        super(name);
    }
}
