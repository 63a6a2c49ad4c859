/*
 * Turns a node selected in the editor into a standalone component project, then builds it and
 * imports it back. createComponentproject copies the node's element and pastes it as the root
 * child of a new project in a fresh directory. It then deletes the states the copy does not use,
 * moves the group to the origin, and saves and closes the project. takeComponentSnapshot renders
 * that project in a temporary frame to get an image. spawnComponent runs creation and the snapshot
 * on the calling thread, runs the build on a background thread, and imports the result on the FX
 * application thread, reporting progress to a listener.
 */
package com.oracle.javafx.authoring.export;

import com.oracle.javafx.authoring.ComponentImporter;
import com.oracle.javafx.authoring.DesignerTool;
import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.ToolRepository;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.ComponentState;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ElementCopy;
import com.oracle.javafx.authoring.runtime.ElementPaste;
import com.oracle.javafx.authoring.runtime.ElementStates;
import com.oracle.javafx.authoring.stage.NodePosition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;

public class ExportComponent {

    /**
     * Returns the new project only after it has been saved and closed. Any failure while making
     * the directory, the project or the paste propagates to the caller.
     */
    public static Project createComponentproject(Frame frame, Node node, String name) throws Exception {
        Element grpElement = Element.forNode(node);
        Project compProject = null;
        
        String validDirectoryNameBase = ExportUtil.toValidFileName(name);
        // A name that already has a directory gets a numeric suffix, so an existing project is
        // never reused.
        File componentDir = newComponentProjectDir(validDirectoryNameBase);
        compProject = Project.make(componentDir, true);
        Element rootElement = compProject.getScreenData().getRootElement();
        // The paste below works from this copy, not from grpElement itself.
        ElementCopy ec = new ElementCopy(grpElement);
        Element copy = ec.makeCopy();  

        // Imported component nodes in the copied tree are attached to the source project's
        // importer. The same walk is repeated on the element returned by the paste.
        relinkInstancesToComponent(frame.getProject(), copy);
        
        ElementPaste ep = new ElementPaste(compProject, copy, Project.forElement(grpElement), ElementPaste.PasteMethod.SPECIAL);
        // The paste is recorded in this transaction. The transaction stays open until the layout
        // reset has run, and is closed just before saving.
        Transaction trans = compProject.getTransactionManager().create("transaction.add.component.to.root");
        //adds the root child which is the copied element in this case the group.
        Element pastedElement = ep.toPaste();
        
        relinkInstancesToComponent(frame.getProject(), pastedElement);

        trans.pasteElementChild(rootElement, pastedElement, ElementPaste.PasteMethod.SPECIAL);

        //Get list of states present in the pasted Element
        List<String> presentIn = ElementStates.getElementStatesList(pastedElement);
        // A set gives fast membership checks in the loop below.
        Set<String> setOfStates = new HashSet<String>(presentIn);
        
        //since the target project was created first it has all the states, delete ones not involved
        ComponentState states = rootElement.getComponentState();
        List<String> targetProjectStates = states.getStates();
        List<String> statesToDelete = new ArrayList<>();
        // For example, target states [A, B, C] and pasted states [A, C] leave statesToDelete as
        // [B].
        for (String targetState : targetProjectStates) {
            if (!setOfStates.contains(targetState)) {
                statesToDelete.add(targetState);
            }
        }
   
        //delete states that are in the target but not in the pasted element
        if (!statesToDelete.isEmpty()) {
            // This is skipped when every target state is used, so no empty deletion is issued.
            ElementStates.deleteStatesInTransaction(compProject, rootElement, statesToDelete);
        }
        
        //do layout adjustment so the origin aligns with the root
        resetCurrentContext(compProject, pastedElement);

        // The order is close the transaction, save, then close the project. Callers therefore
        // receive a project that is already closed.
        trans.close();
        compProject.save();
        compProject.close();

        DesignerTool.showMessage(frame, " Project " + componentDir.getName() + " loaded with group content.");
        return compProject;
    }
    
    /**
     * Walks depth-first, children before the element itself, and hands each imported component
     * node in the subtree to the source project's component importer.
     */
    private static void relinkInstancesToComponent(Project sourceProject, Element copy) {
        
        for (Element e : copy.getContained()) {
            relinkInstancesToComponent(sourceProject, e);
        }
        
        if (ComponentImporter.isImportedComponent(copy.getNode())) {
            Node n = copy.getNode();
            sourceProject.getComponentImporter().attachInstance(n);
        }
    }

    /**
     * Render the component project's root node in a temporary frame and take a snapshot of it.
     *
     * @throws Exception If the snapshot cannot be taken
     */
    public static Object takeComponentSnapshot(Frame frame, Project compProject) throws Exception {
        // f is declared outside the try so the catch can close a frame that was opened before the
        // failure.
        Frame f = null;
        try {
            f = Frame.make(compProject);
            Scene scene = f.getScene();
            // Styles and lays out the temporary scene so it can be rendered for the snapshot
            // without being shown.
            scene.getRoot().applyCss();
            scene.getRoot().layout();
            // The root node is added after the CSS and layout pass on the scene root.
            f.getContentPanel().getItems().add(compProject.getScreenData().getRootElement().getNode());
            Object img = ExportUtil.takeSnapshot(compProject);

            // The frame is closed on both the success path and the failure path. On failure the
            // original exception is rethrown unchanged.
            f.close();
            return img;
        } catch (Exception ex) {
            if (f != null) {
                f.close();
            }
            throw ex;
        }
    }
    
    public static void buildComponent(Project project, Object platformImg) throws Exception{
        // Delegates directly, with no snapshot or listener involved.
        ExportUtil.buildComponent(project, platformImg);
    }
    
    /**
     * Returns at once when the node is itself an imported component. The listener gets start and
     * then either done or failed only for the background phase. Failures in creation or the
     * snapshot are logged and rethrown, and the listener is not called.
     */
    public static void spawnComponent(final Frame frame, Group node, String name, final ExportLifeCycleListener listener) throws Exception {
        if (ComponentImporter.isImportedComponent(node)) {
            return;
        }
        Project compProject = null;
        final Object platformImg;
        try {
            compProject = createComponentproject(frame, node, name);
            platformImg = takeComponentSnapshot(frame, compProject);
            // A final copy is needed because the anonymous Task captures it.
            final Project finalCompProject = compProject;
        
            Task<Object> t = new Task<Object>() {
                @Override
                protected Object call() throws Exception {
                    try {
                        listener.start("Building component start");
                        ExportUtil.buildComponent(finalCompProject, platformImg);
                        // The import is posted to the FX application thread, because it drops the
                        // component into the frame's scene.
                        Platform.runLater(new Runnable(){
                            @Override
                            public void run() {
                                try {
                                    ComponentImporter.importAndDropComponent(frame, finalCompProject);
                                    listener.done("Spawning done");
                                } catch (Exception ex) {
                                    // Failures are reported as ex.toString(), which carries the
                                    // exception class name and its message.
                                    listener.failed(ex.toString());
                                }
                            }});
                    } catch (Exception ex) {
                        listener.failed(ex.toString());
                    }
                    return null;
                }
            };
            // The task runs on a plain new thread, so spawnComponent returns before the build
            // ends.
            new Thread(t).start();
        } catch (Exception ex) {
            Logger.getLogger(ComponentImporter.class.getName()).log(Level.SEVERE, null, ex);
            // compProject is non-null only when creation returned, so this branch covers a failed
            // snapshot.
            if (compProject != null){
                compProject.close();
            }
            throw ex;
        }
    }

    /**
     * Returns projectsDir/baseName if that is free, otherwise the first free baseName1, baseName2
     * and so on. For example, with "Card" and "Card1" taken, the result is "Card2". The loop ends
     * only by returning or throwing.
     */
    private static File newComponentProjectDir(String baseName) throws IOException {
        File projectsDir = ToolRepository.getProjectsDirectory(false);
        File comp = new File(projectsDir, baseName);
        if (!comp.exists()) {
            comp.mkdir();
            return comp;
        }

        for (int n = 1;; n++) {
            File dir = new File(projectsDir, baseName + n);
            if (!dir.exists()) {
                dir.mkdir();
                // Without this check, a directory that could not be created would be returned as
                // if it existed.
                if (!dir.exists()) {
                    throw new IOException("Directory does not exist and cannot be created: " + dir);
                }
                return dir;
            }
        }

    }
    
    //Move the group to the origin and shift its children so they start at the group's origin, in every state
    private static void resetCurrentContext(Project targetProject, Element e) {

        // Only Group nodes are repositioned; any other node is left where it is.
        if (!(e.getNode() instanceof Group)) {
            return;
        }

        Group grp = (Group) e.getNode();
        
        // A group's layout bounds span its children, so minX and minY are the top-left of the
        // content in group coordinates. For example, children at x 40 and 90 give minX 40.
        double minX = grp.getLayoutBounds().getMinX(); //minX of all children
        double minY = grp.getLayoutBounds().getMinY();
        double grpX = grp.getLayoutX();
        double grpY = grp.getLayoutY();
        
        //cut to the current context and update the component state and root element 
        ComponentState states = e.getContainingGadget().getComponentState();
        // The last state is taken as the one currently shown.
        String currentState = states.getLastState();        

        Transaction t = targetProject.getTransactionManager().create("transaction.reset.layout");
        // In the current state the group moves to 0,0.
        t.setProperty(e, grp, PropUtils.Node_LAYOUT_X, 0, NodePosition.getX(grp));
        t.setProperty(e, grp, PropUtils.Node_LAYOUT_Y, 0, NodePosition.getY(grp));
        for (String state : states.getStates()) {
            // Each state is entered before positions are read, so NodePosition returns that
            // state's values.
            states.cutToState(state);

            // In the other states the group keeps its offset from the current state. For example,
            // with the group at 100 now and at 130 in another state, that state's x becomes 30.
            if (!state.equals(currentState)) {
                t.setProperty(e, grp, PropUtils.Node_LAYOUT_X, NodePosition.getX(grp) - grpX, NodePosition.getX(grp));
                t.setProperty(e, grp, PropUtils.Node_LAYOUT_Y, NodePosition.getY(grp) - grpY, NodePosition.getY(grp));
            }

            for (Element children : e.getContained()) {
                Node cNode = children.getNode();
                // minX and minY are captured once before the loop, so every state shifts children
                // by the same amount. A child at 40 with minX 40 moves to 0.
                t.setProperty(children, cNode, PropUtils.Node_LAYOUT_X, NodePosition.getX(cNode) - minX, NodePosition.getX(cNode));
                t.setProperty(children, cNode, PropUtils.Node_LAYOUT_Y, NodePosition.getY(cNode) - minY, NodePosition.getY(cNode));
            }
        }
        // The stage is sized from the group's local bounds. These are read after the loop, in the
        // state entered last.
        targetProject.getScreenData().setStageHeight(grp.getBoundsInLocal().getHeight());
        targetProject.getScreenData().setStageWidth(grp.getBoundsInLocal().getWidth());
        ElementStates.updateRootSize(t, targetProject.getScreenData());
        t.close();
    }
}
