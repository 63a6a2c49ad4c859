package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.Deprecation;
import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.KeepUnused;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.preferences.SBPreferences;
import com.oracle.javafx.authoring.resources.ResourceReader;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.IoUtilities;
import com.oracle.javafx.authoring.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.Set;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.image.Image;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Defines the released templates.
 */
public enum Template
{
	EMPTY_FXML(Utils.getI18N().getString("template.empty"), "template_empty.png", "Empty.fxml.template", EnumSet.<Context>of(Context.LAYOUT)),
	ANCHOR_PANE_FXML(Utils.getI18N().getString("template.empty.anchor.pane"), "template_empty.png", "AnchorPane.fxml.template", EnumSet.<Context>of(Context.LAYOUT)),
	BORDER_PANE_FXML(Utils.getI18N().getString("template.empty.border.pane"), "template_empty.png", "BorderPane.fxml.template", EnumSet.<Context>of(Context.LAYOUT)),
	STACK_PANE_FXML(Utils.getI18N().getString("template.empty.stack.pane"), "template_empty.png", "StackPane.fxml.template", EnumSet.<Context>of(Context.LAYOUT)),
	@KeepUnused
	FORM(Utils.getI18N().getString("template.form"), "template_form.png", "Form.fxml.template"),
	@KeepUnused
	THREE_PANE(Utils.getI18N().getString("template.threepanes"), "template_three_pane.png", "ThreePanes.fxml.template")
    ;

	/**
     * Creates a template applicable to all contexts.
     */
	Template(String name, String iconName, String templateFileName) {
		this(name, iconName, templateFileName, EnumSet.allOf(Context.class));
	}
	
	/**
     * Full Constructor
     * @see #appliesToContext(com.oracle.javafx.authoring.persist.Template.Context)
     */
    Template(String name, String iconName, String templateFileName, Set<Context> applicableContexts) {
		this.name = name;
		this.iconName = iconName;
		this.templateFileName = templateFileName;
		this.applicableContexts = applicableContexts;
	}
	
    private final String name;
    private final String iconName;
    private final String templateFileName;
    private final Set<Context> applicableContexts;
    
    /**
	 * Specifies whether the template is applicable to the given context.
	 * @param context A context
	 * @return true if applicable, false otherwise.
	 * @see #getContent(com.oracle.javafx.authoring.persist.Template.Context) 
	 */
	public boolean appliesToContext(Context context)
	{
		return applicableContexts.contains( context);
	}
	
	
	@Override
	public String toString()
	{
		return name;
	}
    
    /**
     * Returns the template's icon.
     * @return the icon of this object
     */
    public Image getIcon(){
		// -1 asks for the image without a requested size.
		return getIcon( -1, -1);
	}

    /**
     * Returns the template's icon at the requested size.
     * 
     * @param requestedWidth the desired width
     * @param requestedHeight the desired height
     * @return the icon of this object
     */
    public Image getIcon(double requestedWidth, double requestedHeight){
    	return Utils.getImage(Frame.class, "images/ui/"+iconName, requestedWidth, requestedHeight);
    }

    /**
     * Returns the file name of the resource of the template.
     * @return a file name.
     */
    public String getTemplateFileName(){
		return templateFileName;
	}
	
	/**
	 * A context where a given template might be used.
     * Such a context is used by {@link #appliesToContext(com.oracle.javafx.authoring.persist.Template.Context)} and
     * {@link #getContent(com.oracle.javafx.authoring.persist.Template.Context) }
	 */
	public static enum Context {
		/**
		 * The template will be used as a document.
		 */
		LAYOUT,
		/**
		 * The template will be used as a component's fragment.
		 */
		OBJECT, }
	
	/**
	 * Creates the file content given the specified context.
	 * @param context A context
	 * @return A file content.
	 * @see #appliesToContext(com.oracle.javafx.authoring.persist.Template.Context)
	 * @see #getTemplateFileName()
	 */
	public String getContent(Context context) {
		String template = ResourceReader.getTextResource(getTemplateFileName());
		// A new engine per call, so values put into it do not carry over between calls.
		ScriptEngine scriptEngine = scriptEngineManager.getEngineByExtension("js");
		Bindings scriptBindings = scriptEngine.createBindings();
		scriptBindings.put("CONTEXT", context.name());
		scriptBindings.put("DOC_HEIGHT", SBPreferences.getPreferences().getDocumentHeight());
		scriptBindings.put("DOC_WIDTH", SBPreferences.getPreferences().getDocumentWidth());
		String result = template;
		int start = 0;
		// replace each {{script}} section with its evaluated value
		while ((start = result.indexOf(startScript, start)) >= 0) {
			int stop = result.indexOf(stopScript, start);
			if (stop >= 0) {
				String code = result.substring(start + startScript.length(), stop);
				// Names the script by file and 1-based line for error messages; e.g. a {{ after
				// two newlines reports line 3.
				String fileName = getTemplateFileName()+"[script starting line "+(1+newLinesBefore(result, start))+"]";
				scriptEngine.put(ScriptEngine.FILENAME, fileName);
				try {
					Object value = scriptEngine.eval(code, scriptBindings);
					result = result.substring(0, start) + value
							+ result.substring(stop + stopScript.length());
				} catch (Exception e) {
					throw Utils.runtimeException(e);
				}
			} else {
				// An unclosed {{ is a broken template resource, reported as an AssertionError.
				throw new AssertionError("Template " + this + " has " + startScript + " without " + stopScript);
			}
		}
		// trim some empty scripted lines
		result = result.replaceAll("<!--\\s*([0-9]+\\.[0-9]+|\"[^\"]*\")?\\s*-->\n", "");
		
		return result;
	}

	private static int newLinesBefore(String s, int index) {
		int count = 0;
		for (int i = 0 ; i < index ; i++) {
			if (s.charAt(i) == '\n')
				count++;
		}
		return count;
	}
	
    private static final ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
    private static final String startScript = "{{";
	private static final String stopScript = "}}";
	
	
    private static Template latestTemplate;

    /**
     * Writes the content of this template for the LAYOUT context
     * to the given file, creating the file if needed.
     *
     * @param fxmlFile the file to write.
     */
    public void generate(File fxmlFile)
            throws IOException
    {
        try
        {
            if (fxmlFile.exists() == false)
            {
                // File creation and writing failures are rethrown unchecked, though the method
                // declares IOException.
                IoUtilities.createNewFile( fxmlFile);
            }
            
            IoUtilities.writeFile( fxmlFile, getContent(Context.LAYOUT));
        }
        catch (IOException e)
        {
            throw Utils.runtimeException( e);
        }
    }

  
    /**
     * Returns the latest template that was set.
     */
    public static synchronized Template getLatestTemplate() {
        return latestTemplate;
    }

    /**
     * Sets the latest template.
     */
    public static synchronized void setLatestTemplate(Template aLatestTemplate) {
        latestTemplate = aLatestTemplate;
    }

    /**
	 * Loads the template of the given context as parent node.
	 * @param context a context
	 * @return A parent node.
	 * @see #getContent(com.oracle.javafx.authoring.persist.Template.Context)
	 */
	public Parent loadNode(Context context)
	{
        Parent node= null;
        try
        {
			String content = getContent(context);
			// Uses the platform default charset for the bytes.
			InputStream in = new ByteArrayInputStream(content.getBytes());
			try {
				FXMLLoader loader = new FXMLLoader();
				loader.setBuilderFactory( Deprecation.getJavaFXBuilderFactory( false));
				node = (Parent)loader.load(in);
			}
			finally {
				in.close();
			}
        }
        catch (IOException ex)
        {
            throw Utils.runtimeException(ex);
        }
        // creates elements for the children of the loaded containers
        addElementsFor(node);
		return node;
	}

    private static void addElementsFor( Node n)
    {
        ComponentDefinition definition = ComponentDictionary.lookupDefinition(n.getClass());
        if ( definition instanceof ContainerComponentDefinition )
        {
            for ( Object o: ((ContainerComponentDefinition)definition).listChildren( n) )
            {
                // Descends only into children whose own definitions are containers.
                ComponentDefinition d = ComponentDictionary.lookupDefinition(o.getClass());
                Element.create( (Node) o);
                if ( d instanceof ContainerComponentDefinition )
                {
                    addElementsFor( (Node) o);
                }
            }
        }
    }
    
}
