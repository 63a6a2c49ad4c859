/*
 * A button whose graphic is a 20-by-20 colour patch; clicking it opens a drop-down popup holding a
 * PaintChooserPane, and the patch fill follows the chooser's live paint.
 */
package com.oracle.javafx.authoring.controls.color;

import com.oracle.javafx.authoring.choosers.PaintChooserPane;
import com.oracle.javafx.authoring.presenters.valueeditors.DropDownPopup;

import java.util.concurrent.Callable;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;

public class SBColorChooser extends Button {

	private final PaintChooserPane chooser;
	private final DropDownPopup popup = new DropDownPopup();
	private final Rectangle patch = new Rectangle(20,20);
	
	public SBColorChooser(final Color color) {

		this.chooser = new PaintChooserPane(color);
		patch.setFill(color);
		setGraphic(patch);
		// Keeps the patch in step while the user edits in the chooser, not only when the popup
		// closes.
		chooser.livePaintProperty.addListener(new ChangeListener<Paint>() {
			@Override
			public void changed(final ObservableValue<? extends Paint> el, final Paint t, final Paint t1) {
				patch.setFill(t1);
			}
		});
		// The same chooser instance is returned each time, so its state carries over between
		// openings.
		popup.setContentMaker(new Callable<Node>() {
			@Override
			public Node call() throws Exception { return chooser; }
		});
		
		setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent event) {
					// The anchor is set on every click so the popup is placed against this button.
					popup.setAnchor(SBColorChooser.this);
					popup.doShow();
			}
		});
	}
	
	public ObjectProperty<Paint> livePaintProperty() {
		return chooser.livePaintProperty();
	}
	
	public void setPaint(final Color c) {
		chooser.setPaint(c, true);
	}
	
}
