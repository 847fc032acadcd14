/*
 * Links two connected elements, resolving them from the sourceRef and targetRef ids and caching
 * each on first use.
 */
package com.lorronor.dela.bpmn.model.base;

import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.model.xml.XmlItem;

public class Connection extends Connected
{
	private Connected _outgoing = null;
	private Connected _incoming = null;

	public Connection(final XmlItem item, final BpmnService bpmn)
	{
		super(item, bpmn);
	}

	public Connected getOutgoing()
	{
		// getOutgoing is the target end and getIncoming is the source end. A null result is not
		// cached, so it is looked up again.
		if(_outgoing == null)
		{
			_outgoing = item.getModel().getItemByXmlId( item.getAttribute("targetRef") )
				.getActivator(Connected.class);
		}
		return _outgoing;
	}

	public Connected getIncoming()
	{
		if(_incoming == null)
		{
			_incoming = item.getModel().getItemByXmlId( item.getAttribute("sourceRef") )
					.getActivator(Connected.class);
		}
		return _incoming;
	}
}
