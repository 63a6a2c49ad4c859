/*
 * Lists the project's bindings as editable rows of source and target property paths, with Add and
 * Remove buttons underneath. Each change to the project's binding list, plus one deferred run at
 * start-up, calls addBindings. That method matches bindings to rows by position, reuses or creates
 * rows, and drops any surplus rows. A row's Bind button runs a BindAction in a new transaction.
 * Remove deletes the last row's binding through a DeleteBindAction, or simply removes a blank row.
 * Layout stacks the rows at fixed heights and places the button bar just below them.
 */
package com.oracle.javafx.authoring.panels;

import com.oracle.javafx.authoring.DesignerTool;
import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.binding.ATBinding;
import com.oracle.javafx.authoring.binding.ATBinding.Binding;
import com.oracle.javafx.authoring.model.transactions.BindAction;
import com.oracle.javafx.authoring.model.transactions.DeleteBindAction;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

/**
 * User interface for creating new bindings
 *
 */
public class BindingsPanel extends Pane {
    /**
     * Gives access to the project, its transaction manager and its bindings, and is the owner
     * passed to every status message.
     */
    private Frame frame;
    
    /**
     * One editable binding: source field, arrow label, target field and Bind button. binding is
     * the binding the row shows, or null for a blank row added with the Add button.
     */
    class BindingRow extends HBox {
        /**
         * Placeholder shown in a blank row, and put back after a failed or duplicate bind on a
         * blank row.
         */
        private static final String SOURCE_TEXT = "<source property>";
        private static final String TARGET_TEXT = "<target property>";
                
        TextField source = new TextField(SOURCE_TEXT);
        TextField target = new TextField(TARGET_TEXT);
        Button bind = new Button("Bind");
        Binding binding;
        /**
         * Transaction of the last successful rebind of this row; addBindings registers the
         * deletion of the row's previous binding into it.
         */
        Transaction transaction;
        
        BindingRow(){
            this(null);
        }
        
        BindingRow(final Binding binding){
            Utils.makeLayoutStretchable(source);
            Utils.makeLayoutStretchable(target);
            
            // Reads the row's binding field when clicked, so a row later re-pointed by setBinding
            // rebinds its new binding.
            final Runnable action = new Runnable() {
                public void run() {
                    Binding binding = BindingRow.this.binding;
                    String targetE = target.getText();
                    String sourceE = source.getText();
                    try {
                        frame.getRootElement();
                        // The transaction description receives the source and target paths typed
                        // in the row.
                        Transaction trans = frame.getProject().getTransactionManager().create("transaction.bind", sourceE, targetE);
                        // Only a row that already showed a binding keeps the transaction, so its
                        // replaced binding can be deleted there later.
                        if(binding != null)
                            transaction = trans;
                        // Snapshot taken before the bind, so a result that was already present can
                        // be recognised as a duplicate.
                        List<Binding> oldBinds = new ArrayList<>(bindings.getBindings());
                        final BindAction action = new BindAction(bindings, sourceE, targetE);
                        trans.register(action);
                        trans.close();
                        // If the resulting binding already existed, restore the row text
                        final Binding result = action.getBinding();
                        // The binding already existed: forgetting the transaction keeps
                        // addBindings from deleting anything, and the row's previous text is
                        // restored.
                        if(oldBinds.contains(result)) {
                            transaction = null;
                            DesignerTool.showMessage(frame, "Already bound.");
                            if(binding == null) {
                                source.setText(SOURCE_TEXT);
                                target.setText(TARGET_TEXT);
                            } else {
                                source.setText(binding.getSource().getPath());
                                target.setText(binding.getTarget().getPath());
                            }
                        } else {
                            DesignerTool.showMessage(frame, "Successfull bind.");
                        }
                    } catch(Exception ex) {
                        // Any exception, including one from the transaction manager or from
                        // BindAction, resets the row the same way and reports the exception text.
                        transaction = null;
                        if(binding == null) {
                            source.setText(SOURCE_TEXT);
                            target.setText(TARGET_TEXT);
                        } else {
                            source.setText(binding.getSource().getPath());
                            target.setText(binding.getTarget().getPath());
                        }
                        DesignerTool.showMessage(frame, "Binding error: "+ex);
                        return;
                    }
                    
                }
            };
            // Fills the fields when a binding is given; a blank row keeps the placeholders.
            setBinding(binding);
            
            getChildren().add(source);
            Label l = new Label("->");
            Style.configure(l);
            getChildren().add(l);
            getChildren().add(target);
            getChildren().add(bind);
            bind.setOnAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent event) {
                     action.run();
                }
            });
            setSpacing(2);
            
        }
        
        Transaction getTransaction() {
            return transaction;
        }
        
        Binding getBinding() {
            return binding;
        }
        
        /**
         * Declared final because the constructor calls it. Setting a non-null binding also clears
         * transaction, so a stale rebind transaction is not reused.
         */
        final void setBinding(Binding binding) {
            this.binding = binding;
            if(binding != null) {
                source.setText(binding.getSource().getPath());
                target.setText(binding.getTarget().getPath());
                transaction = null;
            }        
        }
        
        /**
         * Returns true only when the DeleteBindAction reports that it was applied. A blank row
         * returns false with no message. An exception shows the error and then also "Can't remove
         * bind.", because removed stays false.
         */
        boolean removeBind() {
            boolean removed = false;
            if(binding != null) {
                try {
                    Transaction trans = frame.getProject().getTransactionManager().create("transaction.remove.bind", binding.getSource().getProp(), binding.getTarget().getProp());
                    DeleteBindAction action = new DeleteBindAction(bindings, binding);
                    trans.register(action);
                    trans.close();
                    removed = action.applied();
                } catch(Exception ex) {
                    DesignerTool.showMessage(frame, "Removing bind error: "+ex);
                }
                if(!removed) {
                    DesignerTool.showMessage(frame, "Can't remove bind.");
                }
            }
            return removed;
        }
    }

    /**
     * Column of BindingRow children, kept in the same order as the project's bindings.
     */
    class BindingsList extends Pane {
        private void addRow() {
            getChildren().add(new BindingRow());
            requestLayout();
        }
        
        private void addBindings(ATBinding bindings) {
            // Records the rows matched to a binding in this pass; rows missing from it are removed
            // afterwards.
            Map<BindingRow, Binding> seen = new HashMap<BindingRow, Binding>();
            List<Binding> bindingsList = bindings.getBindings();
            for(int i = 0; i < bindingsList.size(); i++) {
                ObservableList<Node> content = getChildren(); 
                Binding binding = bindingsList.get(i);
                BindingRow row = null;
                // Position i lies past the last row, so a new row is created for this binding.
                if(content.size() <= i) {
                    row = new BindingRow(binding);
                    content.add(row);
                } else {
                    row = (BindingRow)content.get(i);
                    // Old binding and transaction are read before setBinding, which overwrites the
                    // first and clears the second.
                    Binding existing = row.getBinding();
                    Transaction trans = row.getTransaction();
                    row.setBinding(binding);
                    // A row rebound through its Bind button gets its replaced binding deleted
                    // within that same transaction.
                    if(trans != null && existing != null) {
                        DeleteBindAction action = new DeleteBindAction(bindings, existing);
                        trans.register(action);
                    }
                }
                seen.put(row, binding);
            }
            // Remove rows not matching any binding
            Iterator<Node> it = getChildren().iterator();
            // After the pass the list holds exactly one row per binding. For example, with three
            // rows and two bindings, rows 0 and 1 are reused and row 2, even a blank row added by
            // Add, is removed.
            while(it.hasNext()) {
                BindingRow br = (BindingRow)it.next();
                if(seen.get(br) == null)
                    it.remove();
            }
            requestLayout();
        }
        
        private void removeLastRow() {
            // An empty list has nothing to remove.
            if(getChildren().size() == 0) return;
            // If no binding was removed, the last row is removed directly
            BindingRow row = (BindingRow)getChildren().get(getChildren().size()-1);
            try {
                // A row whose binding was removed stays in place here; the next addBindings pass
                // drops it.
                boolean removed = row.removeBind();
                if(!removed) {
                    getChildren().remove(row);
                }
            } catch(Exception ex) {
                DesignerTool.showMessage(frame, "Removing bind error: "+ex);
            }
            
            requestLayout();
        }

        @Override 
        protected void layoutChildren() {
            // Stacks children from the top at fixed heights, 25 for a row and 10 for anything
            // else, each as wide as the list; three rows sit at y 0, 25 and 50.
            double y = 0;
            for(Node n : getChildren()) {
                n.setLayoutY(y);
                int h = n instanceof BindingRow ? 25 : 10;
                y += h;
                n.resize(getWidth(), h);
            }
            // The outer panel positions the bar from this list's height, so it has to lay out
            // again.
            BindingsPanel.this.requestLayout();
        }
    }    
    
    class BindingsBar extends HBox {
        private Button add = new Button("Add");
        private Button remove = new Button("Remove");
        
        BindingsBar() {
            add.setPrefWidth(70);
            add.setPrefHeight(20);
            // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so minimum and maximum are both
            // pinned to the 70 by 20 preferred size.
            add.setMinWidth(Double.NEGATIVE_INFINITY);
            add.setMinHeight(Double.NEGATIVE_INFINITY);
            add.setMaxWidth(Double.NEGATIVE_INFINITY);
            add.setMaxHeight(Double.NEGATIVE_INFINITY);
            
            remove.setPrefWidth(70);
            remove.setPrefHeight(20);
            remove.setMinWidth(Double.NEGATIVE_INFINITY);
            remove.setMinHeight(Double.NEGATIVE_INFINITY);
            remove.setMaxWidth(Double.NEGATIVE_INFINITY);
            remove.setMaxHeight(Double.NEGATIVE_INFINITY);
            
            getChildren().add(add);
            getChildren().add(remove);
            add.setOnAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent event) {
                    // The blank row lasts only until the next addBindings pass, which keeps one
                    // row per binding.
                    bindingsList.addRow();
                }
            });
            remove.setOnAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent event) {
                    bindingsList.removeLastRow();
                }
            });
            setSpacing(5);
        }
    }
    
    /**
     * Field initialisers run before the constructor body, so both children exist when the
     * constructor adds them.
     */
    private BindingsBar bindingsBar = new BindingsBar();
    private BindingsList bindingsList = new BindingsList();
    /**
     * Project bindings, assigned in the constructor; rows change them only through BindAction and
     * DeleteBindAction.
     */
    private ATBinding bindings;
    
    public BindingsPanel(Frame frame) {
        this.frame = frame;
        
        getChildren().add(bindingsList);
        getChildren().add(bindingsBar);
        
        bindings = frame.getProject().getBindings();
        bindings.getBindings().addListener(new ListChangeListener<Binding>() {
            // Every change to the project's binding list rebuilds the rows.
            public void onChanged(Change<? extends Binding> c) {
                updateContent();
            }
         });
        // Start reflecting content
        Platform.runLater(new Runnable() {
           @Override public void run() {
               // Posted with runLater, so the first fill runs on the JavaFX application thread
               // after the constructor returns.
               updateContent(); 
           }
        });
    }
    
    private void updateContent() {
        bindingsList.addBindings(bindings);
    }
    
    @Override 
    protected void layoutChildren() {
        // Stretches each child to the panel's width at its own current height.
        for(Node n : getChildren()){
            n.resize(getWidth(), n.getLayoutBounds().getHeight());
        }
        // For example, a list of three rows is 75 high, so the bar starts at y 80.
        bindingsBar.setLayoutY(bindingsList.getBoundsInLocal().getHeight()+5);
    }

    public Frame getFrame() {
        return frame;
    }
}
