/*
 * Lets a component accept and drop JFace selection-change listeners that it notifies itself.
 */
package services.crossweb;

import org.eclipse.jface.viewers.ISelectionChangedListener;

public interface ISelectionChangedProducer
{
   public void addSelectionChangedListener(ISelectionChangedListener listener);

   public void removeSelectionChangedListener(ISelectionChangedListener listener);
}
