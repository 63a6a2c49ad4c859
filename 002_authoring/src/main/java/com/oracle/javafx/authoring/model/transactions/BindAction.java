package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.binding.ATBinding;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ElementStates;

import javax.annotation.Nonnull;

public class BindAction extends AbstractAction {

    private Prop sourceProp;
    private Object source;
    private Prop targetProp;
    private Object target;
    private Element sourceElement;
    private Element targetElement;
    private ATBinding atbinding;
    private ATBinding.Binding binding;

    /**
     *
     * @param atbinding the AtBinding object
     * @param sourceElement the Element component object of the Binding source
     * @param sourceProp the Prop object of the Binding source
     * @param source the object of the bean
     * @param targetElement the Element component of the Binding target
     * @param targetProp the Prop object of the Binding target
     * @param target the object of the bean
     */
    public BindAction(@Nonnull ATBinding atbinding, @Nonnull Element sourceElement, @Nonnull Prop sourceProp,
            @Nonnull Object source, @Nonnull Element targetElement, @Nonnull Prop targetProp, @Nonnull Object target) {
        this.atbinding = atbinding;
        this.sourceElement = sourceElement;
        this.sourceProp = sourceProp;
        this.source = source;
        this.targetElement = targetElement;
        this.targetProp = targetProp;
        this.target = target;
    }

    /**
     *
     * @param atbinding the AtBinding object
     * @param sourcePath the path of the source getter
     * @param targetPath the path of the target setter
     * @throws Exception
     */
    public BindAction(@Nonnull ATBinding atbinding, @Nonnull String sourcePath, @Nonnull String targetPath) throws Exception {
        // Operands are resolved when the action is created, so the paths must already resolve
        // then.
        this.atbinding = atbinding;

        ATBinding.BindingOperand sourceOp = atbinding.newBindingOperand(sourcePath);
        ATBinding.BindingOperand targetOp = atbinding.newBindingOperand(targetPath);

        sourceProp = sourceOp.getProp();
        source = sourceOp.getBean();

        targetProp = targetOp.getProp();
        target = targetOp.getBean();

        sourceElement = sourceOp.getElement();
        targetElement = targetOp.getElement();
    }

    @Override
    public void apply() throws Exception {
        // The new binding is kept so reverse can remove this exact binding.
        binding = atbinding.bind(sourceElement.getNode(), sourceProp, source, targetElement.getNode(),
                targetProp, target);
        // Runs in this action's transaction so it is undone together with the bind.
        ElementStates.makePropertyFree(getTransaction(), targetElement, target, targetProp);
    }

    public ATBinding.Binding getBinding() {
        return binding;
    }

    @Override
    public void reverse() throws Exception {
        // Uses the binding from the last apply; calling reverse before apply passes null.
        atbinding.removeBind(binding);
    }

    @Override
    public Element getElement() {
        // A binding spans two elements, so no single element is reported.
        return null;
    }

    @Override
    public Object getTarget() {
        return target;
    }
}
