/*
 * Shows the inbox as one page of a StackLayout parent: a vertical sash holds an InboxGroupView
 * above a tab folder of details, comments, transfers and publish panels. createContent builds the
 * page once and must run before display, which raises the page to the top of the stack, passes the
 * space channel to the group view and to the details, comments and transfers panels, and lays the
 * parent out again. hide only tells the group view to hide.
 */
package services.crossweb;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TableColumn;

import services.spinTo.Channel;

public class InboxContentPanel implements ContentPanel, ISelectionChangedListener
{

   Composite parent;

   StackLayout mainPanelLayout;
   SashForm sash;

   StyledText topic;
   Label description;
   InboxGroupView groupView;

   TableColumn currentSortedColumn;

   TabFolder detailsFolder;

   DetailsPanel details;
   CommentsPanel comments;
   TransferPanel transfers;
   PublishPanel publish;

   Composite panel;

   CTabFolder tabs;
   MainWindow window;

   Channel space;

   public InboxContentPanel(MainWindow window)
   {
      this.window = window;
   }

   public void createContent(Composite parent)
   {
      this.parent = parent;
      // The parent must already use a StackLayout; any other layout makes this cast throw.
      mainPanelLayout = (StackLayout) this.parent.getLayout();

      panel = new Composite(parent, SWT.NONE);
      panel.setLayout(new FormLayout());

      sash = new SashForm(panel, SWT.VERTICAL);

      FormData sashFormData = new FormData();
      sashFormData.top = new FormAttachment(0);
      sashFormData.bottom = new FormAttachment(100);
      sashFormData.left = new FormAttachment(0);
      sashFormData.right = new FormAttachment(100);
      sash.setLayoutData(sashFormData);

      groupView = new InboxGroupView(sash, window);

      Composite tabPanel = new Composite(sash, SWT.NONE);
      tabPanel.setLayout(new FormLayout());

      detailsFolder = new TabFolder(tabPanel, SWT.NONE);
      FormData detailsFolderFormData = new FormData();
      detailsFolderFormData.top = new FormAttachment(0, 0);
      // 15 px margins on the left, right and bottom; the folder touches the top of its panel.
      detailsFolderFormData.left = new FormAttachment(0, 15);
      detailsFolderFormData.right = new FormAttachment(100, -15);
      detailsFolderFormData.bottom = new FormAttachment(100, -15);
      detailsFolder.setLayoutData(detailsFolderFormData);

      details = new DetailsPanel(detailsFolder, groupView);
      comments = new CommentsPanel(detailsFolder, groupView);
      transfers = new TransferPanel(detailsFolder, groupView);
      publish = new PublishPanel(detailsFolder, groupView);

      // Gives the group view 55% of the height and the tab folder 45%, in the order the sash
      // children were created.
      sash.setWeights(new int[] { 55, 45 });
   }

   public void display(Object object)
   {
      // The new top control only takes effect after parent.layout() below, which is why that call
      // comes last.
      mainPanelLayout.topControl = panel;

      // update our panels
      details.setGroup(space);
      comments.setGroup(space);
      transfers.setGroup(space);

      // update our resources
      groupView.setInput(space);

      detailsFolder.layout();
      parent.layout();
   }

   public void hide()
   {
      // Only the group view is told; the stack's top control is left unchanged.
      groupView.hide();
   }

   public void selectionChanged(SelectionChangedEvent event)
   {
      IStructuredSelection selection = (IStructuredSelection) event.getSelection();
      selection.iterator();
   }

   public Channel getSpace()
   {
      return space;
   }
}
