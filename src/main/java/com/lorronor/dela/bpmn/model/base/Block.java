/*
 * Resolves a block's outgoing and incoming connections from the ids in its child outgoing and
 * incoming elements, and caches each list on first call as an unmodifiable collection. The
 * flow-only views filter those cached lists, so they reuse one lookup. The extra activators gain a
 * stream forker when more than one outgoing flow exists.
 */
package com.lorronor.dela.bpmn.model.base;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.bpmn.BlockStreamForker;
import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.model.xml.XmlItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Block extends Connected
{
	private Collection<Connection> _allOutgoing = null;
	private Collection<Connection> _allIncoming = null;

	private Collection<Flow> _flowOutgoing = null;
	private Collection<Flow> _flowIncoming = null;

	public Block(final XmlItem item, final BpmnService bpmn)
	{
		super(item, bpmn);
	}

	public Collection<Connection> getOutgoing()
	{
		// The list is built once, so later changes to the XML are not seen. Children whose
		// referenced item has no Connection activator are dropped, so the result may be shorter
		// than the number of outgoing children.
		if(_allOutgoing == null)
		{
			final List<Connection> tmp = new ArrayList<>();
			for(final XmlItem contained : item.getContainedItems(item.getNamespace(), "outgoing"))
			{
				final Connection target = item.getModel().getItemByXmlId( contained.getAttribute(null) )
						.getActivator(Connection.class);
				if(target != null)
				{
					tmp.add(target);
				}
			}
			_allOutgoing = Collections.unmodifiableCollection(tmp);
		}
		return _allOutgoing;
	}

	public Collection<Connection> getIncoming()
	{
		if(_allIncoming == null)
		{
			final List<Connection> tmp = new ArrayList<>();
			for(final XmlItem contained : item.getContainedItems(item.getNamespace(), "incoming"))
			{
				final Connection source = item.getModel().getItemByXmlId( contained.getAttribute(null) )
						.getActivator(Connection.class);
				if(source != null)
				{
					tmp.add(source);
				}
			}
			_allIncoming = Collections.unmodifiableCollection(tmp);
		}
		return _allIncoming;
	}

	public Collection<Flow> getFlowIncoming()
	{
		if(_flowIncoming == null)
		{
			final List<Flow> flows = new ArrayList<>();
			// Keeps only Flow connections, in document order, and skips any other Connection kind.
			for(final Connection flow : getIncoming())
			{
				if(flow instanceof Flow)
				{
					flows.add( (Flow) flow );
				}
			}
			_flowIncoming = Collections.unmodifiableList(flows);
		}
		return _flowIncoming;
	}

	public Collection<Flow> getFlowOutgoing()
	{
		if(_flowOutgoing == null)
		{
			final List<Flow> flows = new ArrayList<>();
			for(final Connection flow : getOutgoing())
			{
				if(flow instanceof Flow)
				{
					flows.add( (Flow) flow );
				}
			}
			_flowOutgoing = Collections.unmodifiableList(flows);
		}
		return _flowOutgoing;
	}

	@Override
	public List<Activator> getAdditionalElementActivators()
	{
		final List<Activator> ret = super.getAdditionalElementActivators();
		// A fork is added only for two or more outgoing flows: three flows yield one
		// BlockStreamForker, and a single flow yields none. Non-Flow connections do not count.
		if(getFlowOutgoing().size() > 1)
		{
			ret.add(new BlockStreamForker(this));
		}
		return ret;
	}
}
