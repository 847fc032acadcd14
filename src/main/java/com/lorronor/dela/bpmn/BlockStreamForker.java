/*
 * Adapts a Block to the exchange stream-forking API. It returns the block's sequence definition
 * and item, never asks to terminate and returns null from both next-step queries. Every visit,
 * enter, leave and lifecycle callback does nothing.
 */
package com.lorronor.dela.bpmn;

import com.lorronor.dela.activator.Starter;
import com.lorronor.dela.bpmn.model.base.Block;
import com.lorronor.dela.bpmn.model.base.Connected;
import com.lorronor.dela.model.Item;
import com.lorronor.dela.run.Step;
import com.lorronor.dela.service.exchange.AbstractExchangeStreamForker;

import java.util.Collection;

public class BlockStreamForker extends AbstractExchangeStreamForker{
	
	private final Block _block;

	public BlockStreamForker(Block block){
		_block = block;
	}
	
	@Override
	public Starter getSequenceDefinition(){
		// The block, not this forker, decides which starter begins the forked sequence.
		return _block.getSequenceDefinition();
	}

	@Override
	public boolean doTerminate(Step step){
		return false;
	}

	@Override
	public Collection<? extends Connected> getNext(Step step){
		// No successors are computed here, unlike the sequence definition, which comes from the
		// block.
		return null;
	}
	
	@Override
	public Collection<? extends Connected> getImmediateNext(Step step){
		return null;
	}

	@Override
	public void onVisit(Step step){
		//no state management
	}

	@Override
	public void onEnter(Step step, Step fromStep){
		//no state management
	}

	@Override
	public void onLeave(Step step, Step toStep){
		//no state management
	}

	@Override
	public Item getItem(){
		return _block.item;
	}

	@Override
	public void onActivate(){
		//no state management
	}

	@Override
	public void onDeactivate(){
		//no state management
	}

	@Override
	public void beforeActivate(){
		//no state management
	}

}
