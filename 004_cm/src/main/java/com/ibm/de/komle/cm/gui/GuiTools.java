/*
 * Static helpers for building SWT configuration forms. They create groups and header labels, then
 * place label/input pairs in a FormLayout by attaching each label below or beside a predecessor
 * control and each input just under or right of its label. Text fields are sized by filling them
 * with a run of 'M' characters, measuring the preferred size and clearing them again, so widgets
 * must exist and have their font set before layout. The static firstColumn is shared across calls
 * to align side-by-side fields. The font and colour getters build a new resource on every call.
 */
package com.ibm.de.komle.cm.gui;

import java.io.StringWriter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

public class GuiTools {
  
  static final int FIELD_LENGTH_PASSWORD= 20;
  static final int FIELD_LENGTH_PORT = 10;
  static final  int FIELD_LENGTH_URL = 35;
  static final  int FIELD_LENGTH_COMBO = 35;

  
  static final int DEFAULT_MARGIN_TOP = 0;
  static final int DEFAULT_MARGIN_BOTTOM = 3;
  static final int DEFAULT_MARGIN_LEFT = 3;
  static final int DEFAULT_MARGIN_RIGHT = 3;
  static final int DEFAULT_HORIZONTAL_SPACING = 10;
  static final int DEFAULT_VERTICAL_SPACING = 10;

  
  /**
   * Children of the returned group are meant to be placed with FormData, as the helpers below do,
   * while the GridData means the parent composite must use GridLayout; the group fills
   * horizontally, sits at the top and grabs spare space in both directions.
   */
  static public Group buildGroup(final Composite parent, String text) {
    Group group = new Group(parent, SWT.SHADOW_NONE);
    
    group.setText(text);
    FormLayout formLayout = new FormLayout();
    formLayout.marginTop = 3;
    formLayout.marginBottom = 8;
    formLayout.marginLeft = 5;
    formLayout.marginRight = 5;
    group.setLayout(formLayout);
    
    GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, true);
    group.setLayoutData(gridData);
    
    return group;
  }

  
  /**
   * The 400 pixel width hint combined with SWT.WRAP makes long text break into lines instead of
   * widening the grid column.
   */
  public static Label createHeaderLabel(Composite parrent, String txt){
    Label label = new Label(parrent, SWT.WRAP | SWT.LEFT);
    label.setFont(getInfoLabelFont(label.getDisplay()));
    label.setForeground(getInfoLabelColor(label.getDisplay()));
    label.setBackground(getInfoLabelBackgroundColor(label.getDisplay()));
    label.setText(txt);
    GridData labelGd = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
    labelGd.widthHint = 400;
    label.setLayoutData(labelGd);
    
    return label;
  }

  /**
   * The label is pinned 8 pixels from the top and 10 from the left, the same origin the field
   * helpers use when no predecessor is given, and its fixed 550 pixel width lets SWT.WRAP break
   * long text.
   */
  public static Label createTabHeaderLabel(Composite parrent, String txt){
    Label label = new Label(parrent, SWT.WRAP);  
    label.setFont(getTextfieldLabelFont(label.getDisplay()));
    label.setForeground(getInfoLabelColor(label.getDisplay()));
    label.setBackground(getInfoLabelBackgroundColor(label.getDisplay()));
    label.setText(txt);
    label.setAlignment(SWT.LEFT);
    FormData labelFormData = new FormData();
    labelFormData.width = 550;
    labelFormData.top = new FormAttachment(0, 8);
    labelFormData.left = new FormAttachment(0, 10);
    label.setLayoutData(labelFormData);
    
    return label;
  }

  
  /**
   * Set by the first in-row call of buildFormLayoutText to that call's predecessor and reused by
   * every later in-row call while it stays non-null, so all second-column fields line up against
   * the same control.
   */
  static Control firstColumn = null;
  
  /**
   * With firstOfInRow the label goes 20 pixels below the predecessor at the left margin; otherwise
   * it shares the predecessor's top and is moved 150 pixels right of firstColumn, and the text
   * field follows the same column.
   */
  public static void buildFormLayoutText(Control predecessor, Control label, Label mandatory, int lineSize, Text text, boolean firstOfInRow){
    
    int inRowDistance = 150;
    FormData labelFormData, textFormData, mandatoryFormData;
    labelFormData = new FormData();
    if(predecessor != null) {
      labelFormData.top = new FormAttachment(predecessor, firstOfInRow?20:0, firstOfInRow?SWT.BOTTOM:SWT.TOP);
    }
    else{
      labelFormData.top = new FormAttachment(0, 8);
    }
    if(firstOfInRow) {
      labelFormData.left = new FormAttachment(0, 10);
      // The right edge is fixed at the label's preferred width, so the label does not grow with
      // the form.
      labelFormData.right = new FormAttachment(0, 10 + label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
    }
    else {
      if(firstColumn == null ) firstColumn = predecessor;

      // A FormAttachment to a control with no alignment binds to that control's right edge, so the
      // offset counts from the right side of firstColumn.
      labelFormData.left = new FormAttachment(firstColumn, inRowDistance);
      labelFormData.right = new FormAttachment(firstColumn, inRowDistance + label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 5);
    }
    label.setLayoutData(labelFormData);
    if(mandatory != null) {
      mandatoryFormData = new FormData();
      // The mandatory marker sits level with the label's top and directly after its right edge.
      mandatoryFormData.top = new FormAttachment(label,0,SWT.TOP);
      mandatoryFormData.left = new FormAttachment(label,0);
      mandatory.setLayoutData(mandatoryFormData);
    }
    textFormData = new FormData();
    // measure the text width needed for lineSize characters
    Point textPoint = null;
    // For lineSize 20 the field is measured holding 20 'M' characters, a wide glyph, so the width
    // fits any 20 characters; any text already in the field is replaced by the empty string
    // afterwards.
    StringWriter tmp = new StringWriter();
    for (int i=0; i< lineSize;i++ ){
      tmp.append("M");
    }
    text.setText(tmp.toString());
    textPoint = text.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    text.setText("");

    textFormData.top = new FormAttachment(label, 6, SWT.BOTTOM);

    if(firstOfInRow){
      textFormData.left = new FormAttachment(0, 10); 
    }
    else {
      textFormData.left = new FormAttachment(firstColumn, inRowDistance); 
    }
    // Measured widths of 1000 pixels or more are treated as unbounded, and the field is stretched
    // to 5 pixels short of the parent's right edge instead.
    if(textPoint.x < 1000) {
      textFormData.width = textPoint.x;
    }
    else{
      textFormData.right = new FormAttachment(100, -5); 
    }
    text.setLayoutData(textFormData);
  }
  
  /**
   * Unlike buildFormLayoutText, an in-row label is placed 10 pixels right of its own predecessor
   * rather than firstColumn, and the text field always starts at the left margin below its label.
   */
  public static void buildFormLayoutTextSic(Control predecessor, Control label, Label mandatory, int lineSize, Text text, boolean firstOfInRow){
    
    int inRowDistance = 10;
    FormData labelFormData, textFormData, mandatoryFormData;
    labelFormData = new FormData();
    if(predecessor != null) {
      labelFormData.top = new FormAttachment(predecessor, firstOfInRow?20:0, firstOfInRow?SWT.BOTTOM:SWT.TOP);
    }
    else{
      labelFormData.top = new FormAttachment(0, 8);
    }
    if(firstOfInRow) {
      labelFormData.left = new FormAttachment(0, 10);
      labelFormData.right = new FormAttachment(0, 10 + label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
    }
    else {

      labelFormData.left = new FormAttachment(predecessor, inRowDistance);
      labelFormData.right = new FormAttachment(predecessor, inRowDistance + label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 10);
    }
    label.setLayoutData(labelFormData);
    if(mandatory != null) {
      mandatoryFormData = new FormData();
      mandatoryFormData.top = new FormAttachment(label,0,SWT.TOP);
      mandatoryFormData.left = new FormAttachment(label,0);
      mandatory.setLayoutData(mandatoryFormData);
    }
    textFormData = new FormData();
    Point textPoint = null;
    StringWriter tmp = new StringWriter();
    for (int i=0; i< lineSize;i++ ){
      tmp.append("M");
    }
    text.setText(tmp.toString());
    textPoint = text.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    text.setText("");

    textFormData.top = new FormAttachment(label, 6, SWT.BOTTOM);
    // Used for both first and in-row cases, so an in-row field sits under the label row at the
    // left margin, not under its own label.
    textFormData.left = new FormAttachment(0, 10); 
    if(textPoint.x < 1000) {
      textFormData.width = textPoint.x;
    }
    else{
      textFormData.right = new FormAttachment(100, -5); 
    }
    text.setLayoutData(textFormData);
  }

  /**
   * Lays out a label, a text field and a button on one line so that field, 5 pixel gap and button
   * together take the width measured for lineSize characters.
   */
  public static void buildFormLayoutFilename(Control predecessor, Control label, Label mandatory, int lineSize, Text text, Button button){
    
    FormData labelFormData, textFormData,buttonFormData, mandatoryFormData;
    labelFormData = new FormData();
    if(predecessor != null) {
      labelFormData.top = new FormAttachment(predecessor, 20, SWT.BOTTOM);
    }
    else{
      labelFormData.top = new FormAttachment(0, 8);
    }
   
    labelFormData.left = new FormAttachment(0, 10);
    labelFormData.right = new FormAttachment(0, 10 + label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
    label.setLayoutData(labelFormData);
    if(mandatory != null) {
      mandatoryFormData = new FormData();
      mandatoryFormData.top = new FormAttachment(label,0,SWT.TOP);
      mandatoryFormData.left = new FormAttachment(label,0);
      mandatory.setLayoutData(mandatoryFormData);
    }
    textFormData = new FormData();
    Point textPoint = null;
    StringWriter tmp = new StringWriter();
    for (int i=0; i< lineSize;i++ ){
      tmp.append("M");
    }
    text.setText(tmp.toString());
    textPoint = text.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    text.setText("");

    textFormData.top = new FormAttachment(label, 6, SWT.BOTTOM);
    textFormData.left = new FormAttachment(0, 10); 
    if(textPoint.x < 1000) {
      // Example: a measured width of 300 with an 80 pixel button gives the field 300 - 80 - 5 =
      // 215 pixels.
      textFormData.width = textPoint.x - button.computeSize(SWT.DEFAULT, SWT.DEFAULT).x - 5;
    }
    else{
      textFormData.right = new FormAttachment(100, -5); 
    }
    text.setLayoutData(textFormData);
    buttonFormData = new FormData();
    // The button is centred vertically on the field and placed 5 pixels to its right.
    buttonFormData.top = new FormAttachment(text, 0, SWT.CENTER);
    buttonFormData.left = new FormAttachment(text, 5);
    button.setLayoutData(buttonFormData);
  }
  
  /**
   * The combo gets no width or right attachment, so it takes its preferred size under the label.
   */
  public static void buildFormLayoutDropdown(Control predecessor, Control label, Label mandatory, Combo combo){
    FormData labelFormData, textFormData, mandatoryFormData;
    labelFormData = new FormData();
    if(predecessor != null) {
      labelFormData.top = new FormAttachment(predecessor, 20, SWT.BOTTOM);
    }
    else{
      labelFormData.top = new FormAttachment(0, 8);
    }
    labelFormData.left = new FormAttachment(0, 10);
    labelFormData.right = new FormAttachment(0, 10 + label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
    label.setLayoutData(labelFormData);
    if(mandatory != null) {
      mandatoryFormData = new FormData();
      mandatoryFormData.top = new FormAttachment(label,0,SWT.TOP);
      mandatoryFormData.left = new FormAttachment(label,0);
      mandatory.setLayoutData(mandatoryFormData);
    }
    textFormData = new FormData();

    textFormData.top = new FormAttachment(label, 6, SWT.BOTTOM);
    textFormData.left = new FormAttachment(0, 10); 

    combo.setLayoutData(textFormData);
  }
  
  /**
   * Places a label in a fixed 10 to 170 pixel column and chains each widget in wids to the right
   * of the previous one, or of the label for the first, vertically centred on it.
   */
  public static void buildFormLayout(Control predecessor, Control label, Control ... wids) {

    int maxRight = 170;
    
    FormData labelFormData, wFormData;
    labelFormData = new FormData();    
    if(predecessor != null) {
      labelFormData.top = new FormAttachment(predecessor, 20, SWT.BOTTOM);
    }
    else{
      labelFormData.top = new FormAttachment(0, 8);
    }
    labelFormData.left = new FormAttachment(0, 10);
    labelFormData.right = new FormAttachment(0, maxRight);
    label.setLayoutData(labelFormData);
         
    for(int i = 0; i < wids.length; i++) {
      Point wPoint = null;
      if(wids[i] instanceof Text) {
        Text txt = (Text)wids[i];
        // The text limit drives the measured width. A field left at the default limit is not
        // measured and takes the 1000 pixel branch.
        int limit = txt.getTextLimit();
        // A Text left at the default limit is given a width of 1000, which skips the fixed width
        // below and lets only the last widget stretch to the right edge.
        if (limit == Text.LIMIT) {
          txt.setText("");
          wPoint = txt.computeSize(SWT.DEFAULT, SWT.DEFAULT);
          wPoint.x = 1000;
        }
        else {
          StringWriter tmp = new StringWriter();
          for (int j=0; j< limit;j++ ){
            tmp.append("M");
          }
          txt.setText(tmp.toString());
          wPoint = txt.computeSize(SWT.DEFAULT, SWT.DEFAULT);
          txt.setText("");
        }
      }
      else if (wids[i] instanceof Combo) {
        Combo combo = (Combo)wids[i];
        wPoint = combo.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        // All combo items are cleared after measuring, so callers must add the items after this
        // layout call.
        combo.removeAll();
      }
      else if (wids[i] instanceof List) {
        // move the label down so it is centered next to the list
        Point lPoint = wids[i].getSize();
        wPoint = label.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        int sh = wPoint.y;
        // The list is measured using its current size as the hint. Example: a 100 pixel list next
        // to a 16 pixel label gives dy = (100 - 16) / 2 + 7 = 49, so the label moves 56 pixels
        // below the predecessor.
        wPoint = wids[i].computeSize(lPoint.x, lPoint.y);
        int dy = (wPoint.y - sh) / 2 + 7;
        labelFormData.top = new FormAttachment(predecessor, 7 + dy, SWT.BOTTOM);
      }
      else {
        wPoint = wids[i].computeSize(SWT.DEFAULT, SWT.DEFAULT);
      }
      wFormData = new FormData();
      wFormData.top   = new FormAttachment((i==0?label:wids[i-1]), 0,SWT.CENTER);
      wFormData.left  = new FormAttachment((i==0?label:wids[i-1]), 10);
      // Widgets measured below 1000 pixels get that width; a wide widget that is not last gets
      // neither width nor right edge and falls back to its preferred size.
      if(wPoint.x < 1000) {
        wFormData.width = wPoint.x;
      }
      else if (i+1 == wids.length){
        wFormData.right = new FormAttachment(100, -5); 
      }
      wids[i].setLayoutData(wFormData); 
    }
  }
  
  static String[] smtpLoginTypeItems = {"LOGIN", "PLAIN"};
  static String[] pop3LoginTypeItems = {"USER/PASS", "SASL-PLAIN"};
  static String tlsAuthKonnektorBasic = "basic";
  static String tlsAuthKonnektorCert = "cert";
  /**
   * Built from the two fields above, so the selected entry of a combo filled with this array can
   * be compared against those constants.
   */
  static String[] tlsAuthKonnektorItems = {"none", tlsAuthKonnektorBasic, tlsAuthKonnektorCert};
  static String[] booleanItems = {"TRUE", "FALSE"};
  static String windowTitle = "KIM Mail-Proxy Konfiguration";
  
  public static FontData getFontData(int i){
    // Sizes are scaled by three quarters with integer division, so 12 gives a 9 point font and 14
    // gives 10, since 42 / 4 truncates 10.5.
    return new FontData("Roboto", i * 3 / 4, SWT.NORMAL);
  }
  /**
   * Each call returns a new Font, so two calls never give the same instance.
   */
  public static Font getTextfieldLabelFont(Display d){
    return new Font(d, getFontData(12));     
  }
  /**
   * Each call returns a new Color built from the given RGB values on the given display.
   */
  public static Color getTextfieldLabelColor(Display d){
    return new Color(d, 111, 111, 111);
  }
  public static Color getTextfieldMandatoryColor(Display d){
    return new Color(d, 227, 0, 15);
  }
  public static Font getTextfieldFont(Display d){
    return new Font(d, getFontData(14));     
  }
  public static Color getTextfieldColor(Display d){
    return new Color(d, 40, 40, 40);
  }
  public static Color getTextfieldValidationColor(Display d){
    return new Color(d, 227, 0, 15);
  }
  public static Color getTextfieldBackgroundColor(Display d){
    return new Color(d, 255, 255, 255);
  }
  public static Font getInfoLabelFont(Display d){
    return new Font(d, getFontData(12));     
  }
  public static Color getInfoLabelColor(Display d){
    return new Color(d, 111, 111, 111);  
  }
  public static Color getInfoLabelBackgroundColor(Display d){
    return new Color(d, 255, 255, 255);  
  }
  public static Color getShellBackgroundColor(Display d){
    return new Color(d, 255, 255, 255);
  }
}
