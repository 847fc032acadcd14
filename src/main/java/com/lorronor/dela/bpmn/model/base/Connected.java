/*
 * Base for elements that have a label and belong to a sequence. It finds the enclosing process
 * that starts that sequence by walking up the XML containers, and caches it.
 */
package com.lorronor.dela.bpmn.model.base;

import com.lorronor.dela.activator.Starter;
import com.lorronor.dela.bpmn.BaseProcesser;
import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.bpmn.model.SubProcess;
import com.lorronor.dela.model.xml.XmlItem;

public abstract class Connected extends Base
{
	private Starter _sequenceDefinition = null;

	public Connected(final XmlItem item, final BpmnService bpmn)
	{
		super(item, bpmn);
	}

	public String getLabel()
	{
		return item.getAttribute("name");
	}

	public Starter getSequenceDefinition()
	{
		if(_sequenceDefinition == null)
		{
			BaseProcesser process = null;
			// Climb to the nearest enclosing process; sub-processes with their own start events are skipped
			for(XmlItem container = item.getContainer();container != null;container = container.getContainer())
			{
				process = container.getActivator(BaseProcesser.class);
				if(process != null)
				{
					final SubProcess subProcess = container.getActivator(SubProcess.class);
					if(subProcess != null)
					{
						// A sub-process without start events ends the climb and becomes the
						// sequence. Resetting process to null matters: if the climb runs past the
						// root after a skipped sub-process, null is stored and the lookup repeats
						// on the next call.
						if(!process.getEventBegin().isEmpty())
						{
							process = null;
						}
						else
						{
							break;
						}
					}
					else
					{
						break;
					}
				}
			}
			_sequenceDefinition = process;
		}
		return _sequenceDefinition;
	}
}
