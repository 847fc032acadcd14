/*
 * Serves one BPMN element's item as a web completer and as a timer. It exposes the element's views
 * and resources, which it finds among the item's contained items. It also reports the permission
 * and timer attributes, read once at construction, and computes due times that sort waits. Views
 * and resources are collected on first use into unmodifiable maps and then reused. The sorter uses
 * the element's Parallelizer activators and a per-thread last time that onProceed clears, so waits
 * sorted on one thread between proceeds build on each other's due times.
 */
package com.lorronor.dela.bpmn;

import com.lorronor.dela.activator.Parallelizer;
import com.lorronor.dela.model.Item;
import com.lorronor.dela.run.Step;
import com.lorronor.dela.run.Wait;
import com.lorronor.dela.service.exchange.AbstractExchangeWebCompleter;
import com.lorronor.dela.service.time.Timer;
import com.lorronor.dela.xml.model.Resource;
import com.lorronor.dela.xml.model.View;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseWebber extends AbstractExchangeWebCompleter implements Timer{
////////////////////////////////////////////////////////////////////////	

	private final BpmnActivator _base;
	/**
	 * Null until _getViews first runs; afterwards keyed by view code, with blank codes stored
	 * under the null key.
	 */
	private Map<String,View> _views = null;
	private Map<String,Resource> _resources = null;
	/**
	 * Per thread, the due time last returned by getSorter while parallelizing; cleared in
	 * onProceed.
	 */
	private final ThreadLocal<Instant> _lastTime = new ThreadLocal<Instant>();
	/**
	 * Boxed so that null can mean not yet computed.
	 */
	private Boolean _iAmAsequence = null;
	
	private final String _timeDateExpression;
	private final String _timeCycleExpression;
	private final String _timeDurationExpression;
	private final String _timeZoneExpression;
	private final boolean _businessDays;
	private final boolean _businessTime;
	private final boolean _freeTime;
	private final boolean _backwardsIfDayOff;
	private final String _businessDaysCalendarName;
	
	
	public BaseWebber(BpmnActivator base){
		super(base.item, base.bpmn.web);
		_base = base;
		
		// Timer settings are read once here; each boolean flag is true only when its attribute is
		// exactly "true", so a missing value or "TRUE" gives false.
		_timeDateExpression = base.item.getAttribute("timeDate");
        _timeCycleExpression = base.item.getAttribute("timeCycle");
        _timeDurationExpression = base.item.getAttribute("timeDuration");
        _businessDays = "true".equals(base.item.getAttribute("businessDays"));
        _businessTime = "true".equals(base.item.getAttribute("businessTime"));
        _freeTime = "true".equals(base.item.getAttribute("freeTime"));
        _timeZoneExpression = base.item.getAttribute("timeZone");
        _businessDaysCalendarName = base.item.getAttribute("businessDaysCalendar");
        _backwardsIfDayOff = "true".equals(base.item.getAttribute("backwardsIfDayOff"));
	}
	
	private Map<String,View> _getViews(){
		if(_views == null){
			Map<String,View> views = new HashMap();
			Collection<? extends Item> viewItemCandidates = getItem().getContainedItems();
			for(Item viewItemCandidate : viewItemCandidates){
				View view = viewItemCandidate.getActivator(View.class);
				if(view != null){
					String code = view.getCode();
					// Empty or whitespace-only codes become null, so they and an absent code share
					// one default entry, which HashMap allows. A later view with the same code
					// replaces an earlier one.
					if(code != null && code.trim().length() == 0) code = null;
					views.put(code, view);
				}
			}
			_views = Collections.unmodifiableMap(views);
		}
		return _views;
	}
	
	private Map<String,Resource> _getResources(){
		if(_resources == null){
			Map<String,Resource> resources = new HashMap();
			Collection<? extends Item> resourceItemCandidates = getItem().getContainedItems();
			for(Item resourceItemCandidate : resourceItemCandidates){
				Resource resource = resourceItemCandidate.getActivator(Resource.class);
				if(resource != null){
					String code = resource.getCode();
					// Unlike views, resources with a null or blank code are dropped and can never
					// be looked up.
					if(code != null && code.trim().length() > 0){
						resources.put(code, resource);
					}
				}
			}
			_resources = Collections.unmodifiableMap(resources);
		}
		return _resources;
	}
	
	private boolean _isSequence(){
		if(_iAmAsequence == null){
			// The element counts as a sequence when its item carries a Process activator.
			_iAmAsequence = _base.item.getActivator(com.lorronor.dela.bpmn.model.Process.class) != null;
		}
		return _iAmAsequence;
	}
	
////////////////////////////////////////////////////////////////////////
//Implementing ScriptStepHandler
	
	@Override
	public String getStepHandlerExpression(){
		// Sequences are named by their model's code, other elements by their name attribute.
		if(_isSequence()){
			return _base.item.getModel().getCode();
		}else{
			return _base.item.getAttribute("name");
		}
	}
	
////////////////////////////////////////////////////////////////////////
//implementing Viewer

	@Override
	public String getViewPermissionExpression(String variant){
		// For an unknown variant, get returns null; the NullPointerException from calling on it
		// becomes a null result, and the two methods below work the same way.
		try{
			return _getViews().get(variant).getPermit();
		}catch(NullPointerException e){
			return null;
		}
	}
	
	@Override
	public String getTemplateMimeType(String variant){
		try{
			return _getViews().get(variant).getMimeType();
		}catch(NullPointerException e){
			return null;
		}
	}
	
	@Override
	public String getTemplate(String variant){
		try{
			return _getViews().get(variant).getDefinition();
		}catch(NullPointerException e){
			return null;
		}
	}
	
	@Override
	public Collection<String> getTemplateVariantCodes(){
		// Includes null when a view with a blank or missing code exists.
		return _getViews().keySet();
	}
	
	@Override
	public String getCompletePermissionExpression(){
		return _base.item.getAttribute("permit");
	}
	
	//////////////////////////////////////////////////////
	// TimerAPI
	
	@Override
	public Instant getSorter(Wait wait){
		if(_isSequence()){
			return Instant.now();//Process never stay suspended
		}
		// Only the first Parallelizer that agrees to parallelize is used.
		List<Parallelizer> parallels = _base.item.getActivators(Parallelizer.class);
		for(Parallelizer par : parallels){//it is more than one, but logically...
			if(par.doParallelize()){
				// The base time is this thread's previous due time, or now. Example: if the first
				// wait on a thread is due at 10:05, the next wait sorted on that thread before
				// onProceed is computed from 10:05 rather than from the clock.
				Instant time = _lastTime.get();
				if(time == null) time = Instant.now();
				Instant due = _base.bpmn.time.getDueTime(wait, time);
				time = due == null ? time : due; // with no due time it is due at once
				_lastTime.set(time);
				return time;
			}
		}
		// Without parallelizing, each wait is computed from the current clock and no per-thread
		// time is kept.
		Instant time = _base.bpmn.time.getDueTime(wait,Instant.now());
		return time == null ? Instant.now() : time; // with no due time it is due at once
	}
	
	@Override
	public boolean waitCoDependantPausesInsteadOfProceed(Step step){
		return false;
	}
	
	@Override
	public boolean replenishCoDependantPausesUponProceed(Step step){
		return false;
	}

	@Override
	public boolean doState(){
		return true;// It's singleton Timer
	}
	
	@Override
	public void onState(Step step){
		//do nothing for singleton Timer
	}	
			
	@Override
	public void onUnstate(Step step){
		//do nothing for singleton Timer
	}
		
	@Override
	public void onProceed(Step step){
		// Drops the chained base time so that the next getSorter call on this thread starts from
		// now again.
		_lastTime.remove();
	}
	
	@Override
	public void onDeactivate(){
		//nothing special to do for Timer
	}
	
	/////////////////////////////////////////////////////////////
	
	@Override
	public void beforeActivate(){}
	
	/////////////////////////////////////////////////////////////
	// Implement timestamp expressions
	
	@Override
	public String getTimeDateExpression(){
		return _timeDateExpression;
	}
	
	@Override
	public String getTimeDurationExpression(){
		return _timeDurationExpression;
	}
	
	@Override
	public String getTimeCycleExpression(){
		return _timeCycleExpression;
	}
	
	@Override
	public boolean getUseBusinessDays(){
		return _businessDays;
	}
	
	@Override
	public String getBusinessDaysCalendarName(){
		return _businessDaysCalendarName;
	}
	
	@Override
	public boolean getMoveBackwardsIfDayOff(){
		return _backwardsIfDayOff;
	}
	
	@Override
	public String getTimeZoneExpression(){
		return _timeZoneExpression;
	}
	
	@Override
	public boolean getUseFreeTime(){
		return _freeTime;
	}
	
	@Override
	public boolean getUseBusinessTime(){
		return _businessTime;
	}
	
	///////////////////////////////////////////////////////////
	
	@Override
	public Collection<String> getResourceCodes(){
		return _getResources().keySet();
	}
	
	@Override
	public byte[] getResource(String code){
		Resource resource = _getResources().get(code);
		// An unknown code, including null or blank, yields null rather than an exception.
		if(resource == null) return null;
		return resource.getBody();
	}
	
	@Override
	public String getResourceMimeType(String code){
		Resource resource = _getResources().get(code);
		if(resource == null) return null;
		return resource.getMimeType();
	}
	
////////////////////////////////////////////////////////////////////////
}
