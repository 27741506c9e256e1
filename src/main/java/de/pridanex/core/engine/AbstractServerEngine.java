/*
 * Provides a state-tracking base for server engines: one current EngineState, changed through
 * setEngineState, which notifies the registered listeners, plus query helpers over that state. The
 * default initEngine, startEngine and shutdownEngine jump straight to INITIALIZED, STARTED and
 * STOPPED, and subclasses override them to pass through intermediate states. The range checks
 * compare states by their enum declaration order.
 */
package de.pridanex.core.engine;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basisimplementierung für {@link ServerEngine}.
 * 
 */
public abstract  class AbstractServerEngine implements ServerEngine {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractServerEngine.class);
	
	/**
	 * Listeners are kept in registration order. Adding the same instance twice is ignored, but
	 * removal matches by equals.
	 */
	private List<EngineStateListener> engineStateListeners = new ArrayList<>();
	
	/**
	 * Every engine begins in CREATED until a lifecycle method changes it.
	 */
	protected EngineState currentEngineState = EngineState.CREATED;
	
	/**
	 * Requires an exact match; any other state, earlier or later, throws.
	 */
	protected void ensureEngineState(EngineState state) throws EngineException {
		if (!currentEngineState.equals(state))
			throw new EngineException("Die Engine befindet sich im falschen Zustand. Aktueller Zustand: " + currentEngineState + ". Geforderter Zustand: " + state);
	}

	/**
	 * Prüft, dass der aktuelle Zustand mindestens {@code state} und höchstens STARTED ist.
	 */
	protected void ensureMinimalEngineState(EngineState state) throws EngineException {
		// States declared after STARTED count as past the running phase and fail whatever state is
		// required. For example, requiring INITIALIZED passes while STARTED but throws in any
		// state declared before INITIALIZED or after STARTED.
		if (currentEngineState.compareTo(EngineState.STARTED) > 0)
			throw new EngineException("Die Engine befindet sich im falschen Zustand. Aktueller Zustand: " + currentEngineState + ". Geforderter Mindestzustand: " + state);
		if (currentEngineState.compareTo(state) < 0)
			throw new EngineException("Die Engine befindet sich im falschen Zustand. Aktueller Zustand: " + currentEngineState + ". Geforderter Mindestzustand: " + state);
	}

	/**
	 * Runs the same two checks as ensureMinimalEngineState but returns false instead of throwing.
	 */
	protected boolean isMinimalEngineState(EngineState state) {
		if (currentEngineState.compareTo(EngineState.STARTED) > 0)
			return false;
		if (currentEngineState.compareTo(state) < 0)
			return false;
		return true;
	}

   @Override
    public void addEngineStateListener(EngineStateListener listener) {
        boolean isAlreadyRegistered = false;
        for(EngineStateListener l : engineStateListeners) {
            // Compares by identity, so an equal but distinct listener object is still added.
            if (l == listener) {
                isAlreadyRegistered = true;
                break;
            }
        }
        if (!isAlreadyRegistered)
            engineStateListeners.add(listener);
    }

    @Override
    public void removeEngineStateListener(EngineStateListener listener) {
        engineStateListeners.remove(listener);
    }

    private void fireEngineStateChanged() {
        for(EngineStateListener listener : engineStateListeners) {
            // Listeners run synchronously on the calling thread. An exception from one stops
            // delivery to the rest and reaches the caller of setEngineState.
            listener.engineStateChanged(this, currentEngineState);
        }
    }

    protected void setEngineState(EngineState currentState) {
    	LOG.debug("Engine '" + getEngineName() + "' wechselt in den Zustand " + currentState);
        // The field is set before notification, so listeners that call isStarted or similar
        // already see the new state.
        this.currentEngineState = currentState;
        fireEngineStateChanged();
    }

	@Override
	public void shutdownEngine() throws StateException {
        setEngineState(EngineState.STOPPED);
	}

	@Override
	public void initEngine() throws EngineException, StateException {
        setEngineState(EngineState.INITIALIZED);
	}

	@Override
	public void startEngine() throws EngineException, StateException {
        setEngineState(EngineState.STARTED);
	}

	/**
	 * Empty here and leaves the state unchanged.
	 */
	@Override
	public void startEngineDelayed() throws EngineException, StateException {
	}

	@Override
	public boolean isRunning() {
		// Running means STARTING or STARTED, so INITIALIZED and STOPPING both report false.
		return isStarting() || isStarted();
	}


	@Override
	public boolean isStarted() {
		return this.currentEngineState == EngineState.STARTED;
	}


	@Override
	public boolean isStarting() {
		return this.currentEngineState == EngineState.STARTING;
	}

	@Override
	public boolean isInitialized() {
		// Alles größer/gleich INITIALIZED
		return EngineState.INITIALIZED.compareTo(this.currentEngineState) <= 0;
	}

	@Override
	public boolean isInitializing() {
		return this.currentEngineState == EngineState.INITIALIZING;
	}

	@Override
	public boolean isStopped() {
		// FAILED is counted as stopped as well.
		return this.currentEngineState == EngineState.STOPPED || this.currentEngineState == EngineState.FAILED;
	}

	@Override
	public boolean isStopping() {
		return this.currentEngineState == EngineState.STOPPING;
	}

}
