/*
 * Keeps deployed models in a name-keyed cache backed by the state service, builds and caches the
 * activators that the registered activator services create for each model and item, and drives
 * their lifecycle callbacks. Deploying reads the definition bytes, parses them with the subclass's
 * createModel, undeploys any earlier model of that name, stores the definition with a bumped
 * version, and then fires deploy callbacks, plus activation callbacks when the service is active.
 * Activation and deactivation walk the model of every stored definition. They run item activators
 * before model activators and wire Beginner subscriptions through each Starter's event-begin
 * activators last. Adding or removing an activator service empties all four activator caches so
 * they are rebuilt on the next request.
 */
package com.lorronor.dela.model;

import com.lorronor.dela.ActivatorService;
import com.lorronor.dela.ModelService;
import com.lorronor.dela.StateService;
import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.activator.Beginner;
import com.lorronor.dela.activator.Deployer;
import com.lorronor.dela.activator.Starter;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for a service that manages workflow models, which
 * are extended models with activators.
 */
public abstract class AbstractModelService implements ModelService {
	private static final Logger LOG = LoggerFactory.getLogger(AbstractModelService.class);
	
	/**
	 * Source of truth for which models exist: getModels iterates its definition codes, and get
	 * falls back to it when a name is not cached.
	 */
	private final StateService _state;
	
	private final List<ActivatorService> _activatorServices = new CopyOnWriteArrayList<ActivatorService>(); // changed under this service's lock, read under the caches' ones
	
	/**
	 * Full activator lists per item and per model, filled lazily by getActivators and emptied by
	 * _clearItemCaches; each map also serves as its own lock.
	 */
	private final transient Map<Item, List<Activator>> _itemActivators = new HashMap<Item, List<Activator>>();
	private final transient Map<Model, List<Activator>> _modelActivators = new HashMap<Model, List<Activator>>();

	/**
	 * Per-item cache of activator lists filtered by requested class; each inner map is concurrent
	 * because it is filled outside this map's lock.
	 */
	private final transient Map<Item, Map<Class<? extends Activator>, List<? extends Activator>>> _itemActivatorsByType = 
			new HashMap<Item, Map<Class<? extends Activator>, List<? extends Activator>>>();

	/**
	 * Per-model counterpart of the map above; its inner maps are plain HashMaps, and the code
	 * locks each one while reading or filling it.
	 */
	private final transient Map<Model, Map<Class<? extends Activator>, List<? extends Activator>>> _modelActivatorsByType = 
			new HashMap<Model, Map<Class<? extends Activator>, List<? extends Activator>>>();
	
	/**
	 * Models by name, filled by get and deploy and cleared per name by undeploy; every method
	 * touching it is synchronized on this service.
	 */
	private final transient Map<String, Model> _modelCache = new HashMap<String, Model>();
	
	/**
	 * True between activate and deactivate; deploy and undeploy read it to decide whether to fire
	 * activation and deactivation callbacks.
	 */
	private boolean _activated = false;
	
	public AbstractModelService(final StateService stateService){
		_state = stateService;
	}
	
    //---------------------------------------------------------------
	// Activate implementation
	//---------------------------------------------------------------
	
	@Override
	public synchronized void activate(){
		// Repeated calls do nothing until deactivate clears the flag.
		if(!_activated){
			// Runs before the loops because getModels reads definition codes from the state
			// service.
			_state.activate();
			
			// beforeActivate runs on all model activators and then all item activators before any
			// onActivate call; a definition that yields no model gives null here and is skipped.
			for(Model model : getModels().values()){
				if(model != null){
					for(Activator act : model.getActivators()){
						act.beforeActivate();
					}
				}
			}
			for(Model model : getModels().values()){
				if(model != null){
					for(Item item : model.getItems()){
						for(Activator act : item.getActivators()){
							act.beforeActivate();
						}
					}
				}
			}

			// Starters are only collected while activating, so Beginner subscriptions happen after
			// every item and model activator has had onActivate.
			List<Starter> starters = new ArrayList<Starter>();
			for(Model model : getModels().values()){
				if(model != null){
					for(Item item : model.getItems()){
						for(Activator act : item.getActivators()){
							act.onActivate();
							if(act instanceof Starter){
								starters.add((Starter)act);
							}
						}
					}
					
					for(Activator act : model.getActivators()){
						act.onActivate();
					}
				}
			}
			
			// For each event-begin activator of a Starter, the Beginner activators of that
			// activator's item subscribe.
			for(Starter starter : starters){
				for(Activator act : starter.getEventBegin()){
					for(Activator act2 : act.getItem().getActivators()){
						if(act2 instanceof Beginner){
							((Beginner)act2).subscribeAsEventBegin();
						}
					}
				}
			}
			
			_activated = true;
			LOG.debug("Model Service activated");
		}
	}
	
	@Override
	public synchronized void deactivate(){
		// Mirrors activate without a before-phase: onDeactivate for item activators, then model
		// activators, then Beginner unsubscription through the collected Starters.
		if(_activated){
			List<Starter> starters = new ArrayList<Starter>();
			for(Model model : getModels().values()){
				if(model != null){
					for(Item item : model.getItems()){
						for(Activator act : item.getActivators()){
							act.onDeactivate();
							if(act instanceof Starter){
								starters.add((Starter)act);
							}
						}
					}
					
					for(Activator act : model.getActivators()){
						act.onDeactivate();
					}
				}
			}
			
			for(Starter starter : starters){
				for(Activator item : starter.getEventBegin()){
					for(Activator act : item.getItem().getActivators()){
						if(act instanceof Beginner){
						    ((Beginner) act).unsubscribeAsEventBegin();
						}
					}
				}
			}
			
			_activated = false;
			LOG.debug("Model Service deactivated");
		}
	}
	

    //---------------------------------------------------------------
    // Activators
    //---------------------------------------------------------------
	
    public <T extends Activator & Activator.Singleton> T getActivator(final Item item, final Class<T> type) {
		// Returns the first activator of the filtered list, or null when the item has none of that
		// type.
		final List<T> acts = getActivators(item, type);
		return(acts == null || acts.isEmpty() ? null : acts.get(0));
	}
	
    public <T extends Activator & Activator.Singleton> T getActivator(final Model model, final Class<T> type) {
		final List<T> acts = getActivators(model, type);
		return(acts == null || acts.isEmpty() ? null : acts.get(0));
	}
	
	/**
	 * Builds the list once per model under the cache's lock, asking each activator service in
	 * registration order and concatenating what they return; the unmodifiable result stays cached
	 * until _clearItemCaches.
	 */
	public List<Activator> getActivators(final Model model) {
		synchronized (_modelActivators) {
			List<Activator> ret = _modelActivators.get(model);
			
			if(ret == null){
				ret = new ArrayList<Activator>();
				for(ActivatorService service : _activatorServices){
					final List<Activator> activators = service.createActivators(model);
					// Check for only one singleton activator inherited from the same ancestor
					activatorLoop:
					for(final Activator activator : activators){
						// A non-singleton, or the only activator a service returned, is added
						// without checks. Otherwise the singleton is compared with everything
						// collected so far, including other services' activators: the same
						// instance is skipped, and a class related by inheritance in either
						// direction throws. Example: ret holds a Starter class A and a subclass of
						// A arrives, so A.isAssignableFrom(sub) is true and a RuntimeException is
						// raised.
						if(!(activator instanceof Activator.Singleton) || activators.size() == 1){
							ret.add(activator);
						}
						else{
							final Class mySingletonClass = activator.getClass();
							for(final Activator actToCheck : ret){
								if(activator == actToCheck){
									// The same instance is already registered
									continue activatorLoop;
								}
								final Class anotherSingletonClass = actToCheck.getClass();
								if(mySingletonClass.isAssignableFrom(anotherSingletonClass) || anotherSingletonClass.isAssignableFrom(mySingletonClass)){
									throw new RuntimeException("Attempt to duplicate singleton activator for model " + model.getCode() + ": " + mySingletonClass + " and " + actToCheck.getClass() + " extend one another");
								}
							}
							ret.add(activator);
						}
					}
				}
				ret = Collections.unmodifiableList(ret);
				_modelActivators.put(model, ret);
			}
			return(ret);
		}
	}

	/**
	 * Same construction and singleton check as the model overload, cached per item in
	 * _itemActivators.
	 */
	public List<Activator> getActivators(final Item item) {
		synchronized (_itemActivators) {
			List<Activator> ret = _itemActivators.get(item);
			
			if(ret == null){
				ret = new ArrayList<Activator>();
				for(ActivatorService service : _activatorServices){
					final List<Activator> activators = service.createActivators(item);
					// Check for only one singleton activator inherited from the same ancestor
					activatorLoop:
					for(final Activator activator : activators){
						if(!(activator instanceof Activator.Singleton) || activators.size() == 1){
							ret.add(activator);
						}
						else{
							final Class mySingletonClass = activator.getClass();
							for(final Activator actToCheck : ret){
								if(activator == actToCheck){
									// The same instance is already registered
									continue activatorLoop;
								}
								final Class anotherSingletonClass = actToCheck.getClass();
								if(mySingletonClass.isAssignableFrom(anotherSingletonClass) || anotherSingletonClass.isAssignableFrom(mySingletonClass)){
									throw new RuntimeException("Attempt to duplicate singleton activator for item " + item.getId() + " im model " + item.getModel().getCode() + ": " + mySingletonClass + " and " + actToCheck.getClass() + " extend one another");
								}
							}
							ret.add(activator);
						}
					}
				}
				ret = Collections.unmodifiableList(ret);
				_itemActivators.put(item, ret);
			}
			return(ret);
		}
	}
	
    /**
     * Only finding or creating the item's inner map is locked. Two threads can therefore both
     * build a list for one type, and the later put replaces the earlier one.
     */
    public <T extends Activator> List<T> getActivators(final Item item, final Class<T> type) {
		Map map;
		
		synchronized (_itemActivatorsByType) {
			map = _itemActivatorsByType.get(item);
			
			if(map == null){
				map = new ConcurrentHashMap<Class<?>, List<?>>(); // filled without a lock: making activators asks for other items' ones
				
				_itemActivatorsByType.put(item, map);
			}
		}
		
		List<T> ret = (List<T>)map.get(type);
		if(ret == null){
			ret = new ArrayList<T>();
			for(Activator act : getActivators(item)){
				// isAssignableFrom also matches subclasses, so asking for Activator.class returns
				// every activator of the item, in the order of getActivators(item).
				if(type.isAssignableFrom(act.getClass())){
					ret.add((T)act);
				}
			}
			ret = Collections.unmodifiableList(ret);
			map.put(type, ret);
		}

		return(ret);
	}
	
    /**
     * Unlike the item overload, the inner map's lock is held while the filtered list is built and
     * stored.
     */
    public <T extends Activator> List<T> getActivators(final Model model, final Class<T> type) {
		Map map;
		
		synchronized (_modelActivatorsByType) {
			map = _modelActivatorsByType.get(model);
			
			if(map == null){
				map = new HashMap<Class<?>, List<?>>();
				
				_modelActivatorsByType.put(model, map);
			}
		}
		
		synchronized (map) {
			List<T> ret = (List<T>)map.get(type);
			if(ret == null){
				ret = new ArrayList<T>();
				for(Activator act : getActivators(model)){
					if(type.isAssignableFrom(act.getClass())){
						ret.add((T)act);
					}
				}
				ret = Collections.unmodifiableList(ret);
				map.put(type, ret);
			}
			return(ret);
		}
	}
	
	/**
	 * Empties all four activator caches, each under its own lock, so the next request rebuilds
	 * them from the current services; cached models in _modelCache are kept.
	 */
	private void _clearItemCaches(){
		synchronized (_modelActivators) {
			_modelActivators.clear();
		}
		synchronized (_modelActivatorsByType) {
			_modelActivatorsByType.clear();
		}
		synchronized (_itemActivators) {
			_itemActivators.clear();
		}
		synchronized (_itemActivatorsByType) {
			_itemActivatorsByType.clear();
		}
	}

	@Override
	public synchronized void addActivatorService(final ActivatorService activatorService) {
		// Lists already cached were built from the previous set of services, so they are dropped
		// right after.
		_activatorServices.add(activatorService);
		_clearItemCaches();
	}

	@Override
	public synchronized void removeActivatorService(final ActivatorService activatorService) {
		_activatorServices.remove(activatorService);
		_clearItemCaches();
	}

	@Override
	public synchronized List<ActivatorService> getActivatorServices() {
		// Read-only view over the live copy-on-write list, so services added later show through
		// it.
		return(Collections.unmodifiableList(_activatorServices));
	}
	
	///////////////////////////
	//// Deploy
	///////////////////////////
	
	@Override
	public Model deploy(final String name, final InputStream modelDefinition){
		// Defaults to returning the current model unchanged when the new bytes equal the stored
		// ones.
		return(deploy(name, modelDefinition, true));
	}


	@Override
	public synchronized Model deploy(final String name, final InputStream modelDefinition, final boolean retainIfTheSame) {
	    byte[] def;
	    try {
			// Reads the whole stream into memory and wraps an IOException in a RuntimeException;
			// the stream is not closed here.
			def = IOUtils.toByteArray(modelDefinition);
		} catch (final IOException e) {
			throw(new RuntimeException(e));
		}
		
		int version;
		
		// get may parse the stored definition when the model is not cached; deployData supplies
		// the stored bytes and version.
		Model ret = get(name);
		StateService.DefinitionState deployData = this._state.loadDefinition(name);
		
		if(ret != null){
			// Byte-for-byte equality returns the existing model without reparsing, bumping the
			// version or firing any callback.
			if(retainIfTheSame){
				final byte[] oldDef = deployData.getDefinition();
		        if (Arrays.equals(def, oldDef)) {
		            // Already deployed this definition
		            return (ret);
		        }
			}
			// Example: stored version 3 gives version 4; a name with no loadable model starts at
			// 1.
			version = deployData.getVersion() + 1;
		}
		else {
			version = 1;
			_clearItemCaches();
		}
		
	    final int finalVersion = version;
		// Deployment record timestamped when built; it is saved only after the new model has been
		// parsed and any old one undeployed.
		deployData = new StateService.DefinitionState() {
			private final Instant _date = Instant.now();
			@Override
			public String getCode() {
				return name;
			}
			@Override
			public byte[] getDefinition() {
				return def;
			}
			@Override
			public Instant getDeployDate() {
				return _date;
			}
			@Override
			public int getVersion() {
				return finalVersion;
			}
		};
	    final Model created = createModel(name, def); // parsed before the deployed version is undeployed, so that a refused one leaves it
	    if(ret != null){
	    	// undeploy fires the old model's deactivate and undeploy callbacks, drops it from the
	    	// cache, clears activator caches and deletes its stored definition, which
	    	// createDefinition then replaces.
	    	undeploy(name);
	    }
	    ret = created;
	    
	    _state.createDefinition(deployData);
	    
	    // When the service is already active, the new model gets beforeActivate like in activate,
	    // with model activators first and then item activators.
	    if(_activated){
			for(Activator activator : getActivators(ret)){
				activator.beforeActivate();
			}
			for(Item item : ret.getItems()){
				for(Activator activator : getActivators(item)){
					activator.beforeActivate();
				}
			}
	    }
		
		List<Starter> starters = new ArrayList<Starter>();
		for(Item item : ret.getItems()){
			for(Activator activator : getActivators(item)){
				// onDeploy runs for every Deployer whether or not the service is active;
				// onActivate runs only when it is, item activators before model ones.
				if(activator instanceof Deployer){
					((Deployer)activator).onDeploy();
				}
				
				if(_activated){
					if(activator instanceof Starter){
						starters.add((Starter)activator);
					}
					
					activator.onActivate();
				}
			}
		}
		
		for(Activator activator : getActivators(ret)){
			if(activator instanceof Deployer){
				((Deployer)activator).onDeploy();
			}
			if(_activated){
			    activator.onActivate();
			}
		}
		
		// Subscriptions come after all activations, as in activate.
		for(Starter starter : starters){
			for(Activator item : starter.getEventBegin()){
				for(Activator act : item.getItem().getActivators()){
					if(act instanceof Beginner){
					    ((Beginner) act).subscribeAsEventBegin();
					}
				}
			}
		}
		
		LOG.debug("Model {} is deployed", name);
	    // The model is cached only at the end, so if a callback throws, it stays uncached and a
	    // later get parses it again from the stored definition.
	    this._modelCache.put(name, ret);
		return(ret);
	}

    //---------------------------------------------------------------
    // Undeploying and getting a deployed model
    //---------------------------------------------------------------

	@Override
	public synchronized boolean undeploy(final String name){
	    // Goes through get, so a stored but not yet loaded model is parsed just to run its
	    // callbacks.
	    final Model model = get(name);
	    if(model == null){
	        return(false);
	    }
		
		List<Starter> starters = new ArrayList<Starter>();
		for(Item item : model.getItems()){
			for(Activator activator : getActivators(item)){
			    // Each activator is deactivated, when the service is active, before its
			    // onUndeploy.
			    if(_activated){
			        if(activator instanceof Starter){
			            starters.add((Starter)activator);
			        }
					activator.onDeactivate();
			    }
				if(activator instanceof Deployer){
					((Deployer)activator).onUndeploy();
				}
			}
		}
		
		for(Activator activator : getActivators(model)){
			if(_activated){
				activator.onDeactivate();
			}
			if(activator instanceof Deployer){
				((Deployer)activator).onUndeploy();
			}
		}
		
		for(Starter starter : starters){
			for(Activator item : starter.getEventBegin()){
				for(Activator act : item.getItem().getActivators()){
					if(act instanceof Beginner){
					    ((Beginner) act).unsubscribeAsEventBegin();
					}
				}
			}
		}

	    // Cache entries are removed before deleting the definition, so even a false result leaves
	    // nothing cached.
	    this._modelCache.remove(name);
	    _clearItemCaches();
	    
	    // The state service's answer decides the result; a model with no stored definition is
	    // reported as false with a warning.
	    if(this._state.deleteDefinition(name)){
			LOG.debug("Model {} is undeployed", name);
			return(true);
	    }
	    LOG.warn("Model {} wasn't deployed but was requested for undeployment", name);
	    return(false);
	}

	/**
	 * Parses definition bytes into a Model; deploy calls it before removing the old model, and
	 * _forceLoadFromDb calls it for stored definitions.
	 */
	public abstract Model createModel(String name, byte[] definition);

	/**
	 * Returns null when there is no stored record or it has no bytes; any failure, including one
	 * from createModel, is rethrown wrapped in a RuntimeException.
	 */
	private Model _forceLoadFromDb(final String name){
		try {
			final StateService.DefinitionState deployData = this._state.loadDefinition(name);
			if(deployData == null) return(null);
		    byte[] def = deployData.getDefinition();
		    if(def == null){
		    	return(null);
		    }
		    
		    return(createModel(name, def));
		}
	    catch(final Exception e){
	    	throw(new RuntimeException(e));
	    }
	}
	
	@Override
	public synchronized Model get(final String name) {
		// A null result is not cached, so a missing name queries the state service on every call.
		Model ret = _modelCache.get(name);
		
		if(ret == null){
			ret = _forceLoadFromDb(name);
			if(ret == null) return(null);
			_modelCache.put(name, ret);
		}
		
		return(ret);
	}
	
	@Override
	public Starter getStarter(final String name) {
		final String modelName;
		final String seqDefName;
		
		// Accepts "model" or "model:itemId", e.g. "orders:ship" gives model "orders" and item
		// "ship"; a leading colon gives position 0, so the whole string is taken as the model
		// name.
		final int colonpos = name.indexOf(':');
		if(colonpos > 0){
			modelName = name.substring(0, colonpos);
			seqDefName =  name.substring(colonpos + 1, name.length());
		}
		else{
			modelName = name;
			seqDefName = null;
		}
		
		final Model model = get(modelName);
		if(model == null){
			return(null);
		}
		
		if(seqDefName != null){
			final Item item = model.getItem(seqDefName);
			if(item == null) return(null);
			// With an item id, the item's first Starter is returned, or null when it has none.
			for(final Starter astarter : item.getActivators(Starter.class)){
				return(astarter);
			}
		}
		else{
			// Without one, takes the first item in getItems order that has a Starter, then climbs
			// its containers, keeping the first Starter of the outermost container that has one.
			for(final Item item : model.getItems()){
				for(final Starter astarter : item.getActivators(Starter.class)){
					Starter ret = astarter;
					Item upperItem = item.getContainer();
					while(upperItem != null){
						final List<Starter> upperStarterActivators = upperItem.getActivators(Starter.class);
						for(final Starter upperStarter : upperStarterActivators){
							ret = upperStarter;
							break;
						}
						upperItem = upperItem.getContainer();
					}
					return(ret);
				}
			}
		}
		
		return(null);
	}
	
	@Override
	public synchronized Map<String, Model> getModels() {
		// Returns a live, read-only view: each iteration takes keys from the state service's
		// definition codes, values load on access through get, and size asks the state service for
		// its count; put and setValue throw.
		return(new AbstractMap<String, Model>() {
			@Override
            public Model get(final Object key) {
				return(AbstractModelService.this.get((String)key));
			}
			
			@Override
			public Set<Entry<String,Model>> entrySet() {
				return(new AbstractSet<Entry<String,Model>>() {
					@Override
					public Iterator<Entry<String, Model>> iterator() {
						return new Iterator<Entry<String,Model>>() {
							private Iterator<String> _keyIter = _state.getDefinitionCodes().iterator();
							@Override
							public boolean hasNext() {
								return(_keyIter.hasNext());
							}

							@Override
							public Entry<String, Model> next() {
								final String key = _keyIter.next();
								return(new Map.Entry<String, Model>() {
									@Override
									public String getKey() {
										return(key);
									}
									@Override
									public Model getValue() {
										// Resolves to the enclosing map's get, which delegates to
										// the service's get, so the model loads on demand and may
										// be null.
										return(get(key));
									}
									@Override
									public Model setValue(final Model value) {
										 throw new UnsupportedOperationException("Not supported");
									}										
								});
							}
						};
					}
					@Override
					public int size() {
						return(_state.getDefinitionCount());
					}
				});

			}
		});
	}
	
	/**
	 * Joins with a slash, e.g. "ns" and "task" give "ns/task"; a null part becomes the text
	 * "null".
	 */
	static String makeTypeOutOfNsAndTn(final String namespace, final String tagName){
		return(namespace + "/" + tagName);
	}

}
