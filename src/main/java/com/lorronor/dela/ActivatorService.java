/*
 * Contract that turns a whole model, or a single item of it, into the list of activators that act
 * for it.
 */
package com.lorronor.dela;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.model.Item;
import com.lorronor.dela.model.Model;

import java.util.List;

public interface ActivatorService {
    List<Activator> createActivators(Model model);
    List<Activator> createActivators(Item item);
}
