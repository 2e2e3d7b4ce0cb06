/*
 * Shows a PDF in a Swing window, lets the user adjust per-page crop boxes around one or two text
 * columns, and asks SplitMerge.split to write a one-column PDF that is then shown beside the
 * source. With exactly two file arguments the same load-then-split path runs without any window
 * and the process exits. The PDFPanel for the input detects each page's boxes from runs of flat
 * pixels, keeps them in pb, and lets mouse drags edit them. A right-button release copies one edge
 * into pb[0] and zeroes it on every page, so every page re-detects that edge from the shared
 * value. The vcut and hcut strings, set from options or radio buttons, steer both detection and
 * drawing, and the maps i2o and o2i keep the two panels on matching pages.
 */
package spj;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import jlab.graphics.DImage;
import jlab.graphics.DWindow;

/**
 * Listens to every button and page-number field of the window; the single instance is kept in the
 * static main so listeners and SplitMerge can reach it.
 */
public class Main implements ActionListener {

    /**
     * Passed to Util.check4Update when the status label is clicked.
     */
    private static final String VERSION="34b";
    /**
     * When true, each detection in showPage also opens a window plotting the column profile
     * through showMaxRuns.
     */
    private static boolean debug=false;

    /* GUI parameters */
    private static Color BLUE = new Color(0, 0, 255, 64);
    /**
     * Alpha 64 makes the fills translucent so the page stays readable under them: GREEN for the
     * left box, BLUE for the right box.
     */
    private static Color GREEN = new Color(0, 255, 0, 64);
    private static DecimalFormat decimalFormat = new DecimalFormat("#.##");
    private static BasicStroke stroke = new BasicStroke(2);
    /**
     * Handed to SplitMerge.split and, in paint, used as the pixel overlap of the half-column boxes
     * past the midline; the value is 180 divided by 25.4, about 7.09.
     */
    private static double topBottomOverlap = 180/25.4;
    private static Font font=new Font("Tahoma", Font.PLAIN, 16);
    private static Font bigFont=new Font("Tahoma", Font.BOLD, 20);
    /**
     * False until init runs; init sets it true first and back to false for batch mode, and methods
     * check it so they skip widgets that batch mode never creates.
     */
    static boolean GUI=false;
    /**
     * These cursors are created only on the windowed path of init, so they stay null in batch
     * mode.
     */
    private static Cursor cursorNormal;
    private static Cursor cursorWait;
    private static Cursor cursorHand;
    private static Cursor cursorResizeNorth;
    private static Cursor cursorResizeSouth;
    private static Cursor cursorResizeEast;
    private static Cursor cursorResizeWest;

    /**
     * Passed to SplitMerge.split and Util.check4Update, and read by the anonymous status-label
     * listener.
     */
    private static Main main;

    public static void main(String[] args) throws Exception {
        main = new Main();
        main.init(args);
    }


    /* GUI variables */
    private JFrame frame;
    private JButton btnLoad, btnReframe, btnCutMerge;
    private JButton btnInPrev, btnInNext, btnOutPrev, btnOutNext;
    private File inFile;
    private JTextField txtInPageNumber, txtOutPageNumber;
    private JLabel lblInNumPages, lblOutNumPages;
    private JTextField txtMessageT;
    private JLabel lblStatus;
    private HVRadioButtons hvRadioButtons;
    /**
     * These strings are both command-line options and radio-button action commands; vcut and hcut
     * are only ever assigned these constant references, and the code compares them with ==.
     */
    private static final String VCUT_ON = "-vcut:on";
    private static final String VCUT_OFF = "-vcut:off";
    private static final String VCUT_AUTO = "-vcut:auto";
    private static final String HCUT_ON = "-hcut:on";
    private static final String HCUT_OFF = "-hcut:off";
    private static final String HCUT_AUTO = "-hcut:auto";
    private String vcut = VCUT_AUTO;
    private String hcut = HCUT_AUTO;

    static boolean fitKindle = false;
    
    /**
     * Only the input panel registers mouse listeners and draws crop boxes; the output panel just
     * shows the split result.
     */
    PDFPanel inPdfPanel, outPdfPanel;
    
    JProgressBar pbar;
    int progress;
    JButton btnCancel;
    /**
     * Set to true by the Cancel button in actionPerformed.
     */
    boolean isCancelled;
    /**
     * Set only when exactly two non-option arguments are given, which selects batch mode.
     */
    String inFileSpec, outFileSpec;
    
    /**
     * Any argument starting with '-' counts as an option, recognized or not, and is taken out of
     * n. Exactly two remaining arguments switch to batch mode, and they are then used as input and
     * output, in that order, wherever the options stand.
     */
    private void init(String[] args) throws Exception {
      // Starts as the argument count and loses one for every argument beginning with '-', so it
      // ends as the number of file arguments.
      int n=args.length;
      // Sized to all arguments, since no more than that many can be files.
      String[] files=new String[args.length];
      int f=0;
      GUI=true;
      if (n>0) {
        for (int i=0; i<args.length; i++){
            // Lowercasing makes options case-insensitive, while files keep the original text of
            // args[i].
            String arg=args[i].toLowerCase();
            if (arg.charAt(0)=='-') {
                if (arg.equals(VCUT_ON)) {
                    n--;
                    vcut = VCUT_ON;
                } else if (arg.equals(VCUT_OFF)) {
                    n--;
                    vcut = VCUT_OFF;
                } else if (arg.equals(VCUT_AUTO)) {
                    n--;
                    vcut = VCUT_AUTO;
                } else if (arg.equals(HCUT_ON)) {
                    n--;
                    hcut = HCUT_ON;
                } else if (arg.equals(HCUT_OFF)) {
                    n--;
                    hcut = HCUT_OFF;
                } else if (arg.equals(HCUT_AUTO)) {
                    n--;
                    hcut = HCUT_AUTO;
                } else if (arg.equals("-fit:kindle")) {
                        n--;
                        fitKindle = true;
                } else {
                    // An unknown option is still subtracted from n, so it never counts as a file.
                    n--;
                    System.err.println("unrecognized option : "+args[i]);
                    System.err.println("Available options:");
                    System.err.println(" -vcut:on  -vcut:off  -vcut:auto");
                    System.err.println(" -hcut:on  -hcut:off  -hcut:auto");
                }
            } else {
                files[f++]=args[i];
            }
        }
        // For example "a.pdf -vcut:off b.pdf" leaves n at 2 with files a.pdf and b.pdf, so batch
        // mode starts; one or three files open the window instead.
        if (n==2) {
          inFileSpec = files[0];
          outFileSpec = files[1];
          GUI=false;
        }
      }
      
      // Both panels must exist before the batch branch, because loadInFile and cutNmerge use them;
      // with GUI false they add no listeners and report a fixed size.
      inPdfPanel =new PDFPanel(true);
      outPdfPanel=new PDFPanel(false);
      // Batch mode loads, splits and exits before any frame is built.
      if (!GUI) {
          loadInFile(inFileSpec);
          cutNmerge(outFileSpec);
          System.exit(0);
      }

        cursorNormal    = new Cursor(Cursor.DEFAULT_CURSOR);
        cursorWait      = new Cursor(Cursor.WAIT_CURSOR);
        cursorHand      = new Cursor(Cursor.HAND_CURSOR);
        cursorResizeNorth=new Cursor(Cursor.N_RESIZE_CURSOR);
        cursorResizeSouth=new Cursor(Cursor.S_RESIZE_CURSOR);
        cursorResizeEast=new Cursor(Cursor.E_RESIZE_CURSOR);
        cursorResizeWest=new Cursor(Cursor.W_RESIZE_CURSOR);

        // If the system look and feel cannot be set, the exception is swallowed and the default
        // one stays.
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
        catch (Exception ex) {}

      frame = new JFrame("cut2col (v 0.34b) : J.Doe");
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

      frame.getContentPane().setLayout(new BorderLayout());
      JPanel upperPanel = new JPanel(new BorderLayout());
      frame.add(upperPanel, BorderLayout.NORTH);
        txtMessageT = new JTextField("Click the Open PDF button.");
        txtMessageT.setFont(font);
        txtMessageT.setEditable(false);
        upperPanel.add(txtMessageT, BorderLayout.NORTH);

        lblStatus = new JLabel("Check for updates...");
        // Clicking the status label starts the update check, and hovering shows the hand cursor as
        // a link hint.
        lblStatus.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent evt) {
                    Util.check4Update(main,VERSION);
                }
                public void mouseEntered(MouseEvent evt) {
                    frame.setCursor(cursorHand);
                }
                public void mouseExited(MouseEvent evt) {
                    frame.setCursor(cursorNormal);
                }
            });

        JPanel msgPanel = new JPanel(new BorderLayout());
        JLabel lblHome = new JLabel("http://www.university.example/~jdoe/cut2col");
        msgPanel.add(lblHome, BorderLayout.WEST);
        msgPanel.add(lblStatus, BorderLayout.EAST);
        frame.add(msgPanel, BorderLayout.SOUTH);

      JPanel upperCenter = new JPanel(new GridLayout(1, 2));
      upperPanel.add(upperCenter, BorderLayout.CENTER);

      // The negative gaps pull the open button, radio panel and reset button closer together.
      FlowLayout flow = new FlowLayout(FlowLayout.CENTER,-1, -24);
      JPanel leftUpper = new JPanel(flow);

      btnLoad = new JButton("Open PDF");
      btnLoad.setMargin(new Insets(2, 3, 2, 3));
      btnLoad.addActionListener(this);
      leftUpper.add(btnLoad);
      hvRadioButtons=new HVRadioButtons();
      leftUpper.add(hvRadioButtons);
      btnReframe = new JButton("Reset Frames");
      btnReframe.setMargin(new Insets(2, 3, 2, 3));
      btnReframe.addActionListener(this);
      leftUpper.add(btnReframe);


      upperCenter.add(leftUpper);

      flow = new FlowLayout(FlowLayout.CENTER);
      JPanel rghtUpper = new JPanel(flow);
      btnCutMerge = new JButton("Cut & Merge");
      // Stays disabled until loadInFile succeeds, because cutNmerge reads inFile.
      btnCutMerge.setEnabled(false);
      btnCutMerge.addActionListener(this);
      rghtUpper.add(btnCutMerge);

        pbar=new JProgressBar();
        pbar.setMinimum(1);
        btnCancel = new JButton("Cancel");
        btnCancel.setEnabled(false);
        btnCancel.addActionListener(this);
        rghtUpper.add(pbar);
        rghtUpper.add(btnCancel);

      upperCenter.add(rghtUpper);


      JPanel panel = new JPanel(new GridLayout(1, 2));
      frame.add(panel,BorderLayout.CENTER);

      JPanel leftPanel = new JPanel();
      leftPanel.setLayout(new BorderLayout());
      JPanel rghtPanel = new JPanel();
      rghtPanel.setLayout(new BorderLayout());
      panel.add(leftPanel);
      panel.add(rghtPanel);
      leftPanel.add(inPdfPanel, BorderLayout.CENTER);
      rghtPanel.add(outPdfPanel, BorderLayout.CENTER);

      JPanel leftLower  = new JPanel();
      btnInPrev  = new JButton("<");
      btnInPrev.addActionListener(this);
      btnInNext  = new JButton(">");
      btnInNext.addActionListener(this);
      leftLower.add(btnInPrev);
      // Pressing Enter in a page-number field fires actionPerformed with the field as source.
      txtInPageNumber =new JTextField(3);
      txtInPageNumber.addActionListener(this);
      lblInNumPages=new JLabel();
      leftLower.add(txtInPageNumber);
      leftLower.add(lblInNumPages);
      leftLower.add(btnInNext);
      leftPanel.add(leftLower, BorderLayout.SOUTH);

      JPanel rghtLower  = new JPanel();
      btnOutPrev  = new JButton("<");
      btnOutPrev.addActionListener(this);
      btnOutNext  = new JButton(">");
      btnOutNext.addActionListener(this);
      rghtLower.add(btnOutPrev);
      txtOutPageNumber =new JTextField(3);
      txtOutPageNumber.addActionListener(this);
      lblOutNumPages=new JLabel();
      rghtLower.add(txtOutPageNumber);
      rghtLower.add(lblOutNumPages);
      rghtLower.add(btnOutNext);
      rghtPanel.add(rghtLower, BorderLayout.SOUTH);

      frame.pack();
      // pack lays out the children first; the fixed 800 by 600 size then overrides the packed
      // size.
      frame.setSize(800,600);

        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        int screenHeight = screenSize.height;
        int screenWidth = screenSize.width;
        // Centers the 800 by 600 frame on the screen.
        frame.setLocation((screenWidth-800)/2, (screenHeight-600)/2);

      frame.setVisible(inFileSpec==null);
      frame.repaint();
      if (inFileSpec!=null) { 
          loadInFile(inFileSpec);
          cutNmerge(outFileSpec);
          System.exit(0);
      }

    }


    /**
     * Replaces the text of the lower-right status label.
     */
    public void setStatusMessage(String msg) {
        lblStatus.setText(msg);
    }

    /**
     * Locks every navigation and action control and shows the wait cursor while a load or split
     * runs; btnCancel is not touched. In batch mode it returns at once, since the widgets were
     * never created.
     */
    public void setEnabled(boolean enabled) {
        if (!GUI) return;
        btnLoad.setEnabled(enabled);
        btnReframe.setEnabled(enabled);
        btnCutMerge.setEnabled(enabled);

        btnInPrev.setEnabled(enabled);
        btnInNext.setEnabled(enabled);
        btnOutPrev.setEnabled(enabled);
        btnOutNext.setEnabled(enabled);

        txtInPageNumber.setEnabled(enabled);
        txtOutPageNumber.setEnabled(enabled);
        hvRadioButtons.setButtonEnabled(enabled);
        frame.setCursor(enabled ? cursorNormal: cursorWait);
    }

    /**
     * Returns the lowercased text after the last dot, for example "Paper.PDF" gives "pdf". It
     * returns null when there is no dot, when the dot is the first character (".pdf"), or when it
     * is the last character ("a.").
     */
    public static String getExtension(File f) {
        String ext = null;
        String s = f.getName();
        int i = s.lastIndexOf('.');

        if (i > 0 &&  i < s.length() - 1) {
            ext = s.substring(i+1).toLowerCase();
        }
        return ext;
    }

    /**
     * Empty or non-numeric text gives Integer.MIN_VALUE, which showInPage, showOutPage and
     * showPage all treat as a request to do nothing.
     */
    private int string2Int(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception ex) {
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Shows input page pi and moves the output panel to the first output page that i2o maps from
     * any subpage of it. The subpage tried last is left in inPdfPanel.subPage, and paint uses it
     * to pick the red rectangle.
     */
    void showInPage(int pi) {
        if (pi==Integer.MIN_VALUE || inPdfPanel.pdfFile==null)
            return ;

        // k runs 0 to 4, so subpages 0,1,2,3 are tried and then 0 again; if nothing matches,
        // subPage ends at 0 and the output panel keeps its page.
        for (int k=0; k<=4; k++) {
            inPdfPanel.subPage=k%4;
            // showPage clamps to the file's pages, so pi becomes the page really shown, for
            // example 0 becomes 1.
            pi = inPdfPanel.showPage(pi);
            // Keys are "page:subpage" strings, for example "3:2" for the lower-left... no, for
            // subpage 2 of page 3.
            Integer pout = (Integer)inPdfPanel.i2o.get(""+pi+":"+k%4);
            if (pout==null) continue;
            
            int po = outPdfPanel.showPage(pout.intValue());
            if (GUI) txtOutPageNumber.setText(""+po);
            break;
        }
        if (GUI) txtInPageNumber.setText(""+pi);
    }

    /**
     * Shows output page po and, when o2i holds its source as {input page, subpage}, moves the
     * input panel there and highlights that subpage.
     */
    void showOutPage(int po) {
        if (po==Integer.MIN_VALUE || outPdfPanel.pdfFile==null)
            return ;
        
        po = outPdfPanel.showPage(po);
        // The clamped page is autoboxed to an Integer key, so o2i must be keyed by Integer.
        int[] pin = (int[])inPdfPanel.o2i.get(po);
        if (pin!=null) {
            inPdfPanel.subPage=pin[1];
            inPdfPanel.showPage(pin[0]);
            if (GUI) txtInPageNumber.setText(""+pin[0]);
        }
        if (GUI) txtOutPageNumber.setText(""+po);
        
    }
    
    /**
     * clearPageBounds(true) resets the bounds of every page, pb[0] and the margin thresholds;
     * showPage then re-detects only the current page, and other pages are re-detected when next
     * shown.
     */
    private void reframeCurrentPage() {
        inPdfPanel.clearPageBounds(true);
        inPdfPanel.showPage(inPdfPanel.pn);
    }

    /*
     *
     * Called when an action is performed.
     *
     */
    public void actionPerformed(ActionEvent e) {
        // Cancel only raises the flag; the split running on its own thread is what reacts to it.
        if (e.getSource()==btnCancel) {
            isCancelled=true;
        } else if (e.getSource()==btnReframe) {
            reframeCurrentPage();
        } else if (e.getSource()==txtInPageNumber) {
            showInPage(string2Int(txtInPageNumber.getText()));
        } else if (e.getSource()==txtOutPageNumber) {
            showOutPage(string2Int(txtOutPageNumber.getText()));
        } else if (e.getSource()==btnInPrev) {
            // Prev and next pass the current page minus or plus one; showPage clamps, so "<" on
            // page 1 stays on page 1.
            showInPage(inPdfPanel.getCurrentPageNumber()-1);
        } else if (e.getSource()==btnInNext) {
            showInPage(inPdfPanel.getCurrentPageNumber()+1);
        } else if (e.getSource()==btnOutPrev) {
            showOutPage(outPdfPanel.getCurrentPageNumber()-1);
        } else if (e.getSource()==btnOutNext) {
            showOutPage(outPdfPanel.getCurrentPageNumber()+1);
        } else if (e.getSource()==btnLoad) {
            loadInFile(null);
        } else if (e.getSource()==btnCutMerge) {
                // The split runs on a new thread so the event thread is not blocked while it
                // works.
                new Thread() { public void run() {cutNmerge(null);} }.start();
        }
    }

    /**
     * A non-null path comes from batch mode; null opens a file chooser that starts at the
     * previously loaded file, if any.
     */
    private void loadInFile(String fsIn) {
        if (fsIn!=null) {
            inFile=new File(fsIn);
        } else {
        //Create a file chooser
            JFileChooser fc;
            if (inFile==null)
                fc = new JFileChooser();
            else
                fc = new JFileChooser(inFile);
            FileNameExtensionFilter filter = new FileNameExtensionFilter("PDF only", "pdf");
            fc.setFileFilter(filter);

            int returnVal = fc.showOpenDialog(frame);
            // Dismissing the chooser returns with the loaded file and both panels unchanged.
            if (returnVal != JFileChooser.APPROVE_OPTION) {
                return;
            }
            inFile = fc.getSelectedFile();
        }
        try {
            // Controls are locked during loading, and the finally block re-enables them even when
            // loading throws.
            setEnabled(false);
            inPdfPanel.loadPDF(inFile.toString());
            // loadPDF set pn to -1, so this call always reads page 1 and runs box detection on it.
            inPdfPanel.showPage(1);
            if (GUI) btnCutMerge.setEnabled(true);
            if (GUI) txtInPageNumber.setText("1");
            if (GUI) lblInNumPages.setText(" / "+inPdfPanel.getNumPages());
            if (GUI) txtMessageT.setText("Click and drag mouse to adjust crop boxes (use right button to globally change all pages)");
            // Any earlier output belongs to the previous file, so the output panel and its page
            // fields are cleared.
            outPdfPanel.clear();
            if (GUI) txtOutPageNumber.setText("");
            if (GUI) lblOutNumPages.setText("");
        } catch (Exception ex) {
            if (GUI) JOptionPane.showMessageDialog(frame, "Error during loading input");
            ex.printStackTrace();
        } finally {
            setEnabled(true);
        }
        if (GUI) pbar.setValue(0);
    }
    
    /**
     * Splits inFile into a one-column PDF and shows the result, so a file must already be loaded;
     * Cut & Merge stays disabled until loadInFile succeeds.
     */
    private void cutNmerge(String fsOut) {
        String in =inFile.getPath();
        // Drops the last four characters, for example "paper.pdf" becomes "paper_1col.pdf"; an
        // explicit fsOut overrides this name.
        String out=in.substring(0, in.length()-4)+"_1col.pdf";
        if (fsOut!=null) out = fsOut;
        try {
            setEnabled(false);
            // -1 means the output panel has no page yet, on the first split or after a new load
            // cleared it.
            int savePageOutNo=outPdfPanel.getCurrentPageNumber();
            int currentInPage=inPdfPanel.getCurrentPageNumber();
            // Receives this instance and the current input page together with the overlap
            // distance.
            SplitMerge.split(in, out, main,currentInPage,topBottomOverlap);
            // After a first split the output follows the current input page through i2o; after
            // later splits it stays on the same output page number, clamped to the new file.
            if (savePageOutNo==-1) {
                outPdfPanel.loadPDF(out);
                showInPage(currentInPage);
            } else {
                outPdfPanel.loadPDF(out);
                showOutPage(savePageOutNo);
            }
            if (GUI) lblOutNumPages.setText(" / "+outPdfPanel.getNumPages());
            if (GUI) txtMessageT.setText(">>> The output pdf file was saved at  : "+out);
        } catch (Exception ex) {
            if (GUI) JOptionPane.showMessageDialog(frame, "Sorry, mission incomplete !!!");
            ex.printStackTrace();
        } finally {
            setEnabled(true);
        }
    }
        /*
         * This class displays a PDF image.
         *
         */
     class PDFPanel extends JPanel implements MouseMotionListener, MouseListener {
        /**
         * Maps "page:subpage" strings to Integer output pages; o2i maps Integer output pages to
         * int[]{input page, subpage}. Both are read by showInPage and showOutPage.
         */
        Map i2o=new HashMap();
        Map o2i=new HashMap();
        PDFFile     pdfFile;
        BufferedImage currentPageImage;
        int pn; // current page
        /**
         * Length 1 before a file is loaded and number of pages plus one afterwards; a positive
         * edge in pb[0] replaces detection of that edge on every page.
         */
        PageBound[] pb; // index:0-generic-bound, 1..-pageBound

        /**
         * The image is drawn at (ml, mt), and mouse positions subtract these, so all bounds are in
         * image pixels.
         */
        int ml,mt; // margin left,top
        int pw,ph; // page width,height
        boolean isInPdfFile=false;
        /**
         * paint compares these with the current size to notice a resize and re-render.
         */
        double lastPanelWidth,lastPanelHeight;
        /**
         * Chooses the red rectangle in paint: 0 left top, 1 left bottom, 2 right top, 3 right
         * bottom.
         */
        int subPage=0;
        boolean oneColumnDoc=false;
        /**
         * For each image column x, the longest stretch of unchanged grey between lt and lb,
         * smoothed; high values mark blank vertical strips such as margins and the gutter.
         */
        int []maxRunsY;
        /**
         * Fractions passed to lessThan when walking away from a margin peak; 0 means any drop
         * stops the walk. clearPageBounds(true) resets both to 0.
         */
        double marginLeftThreshold=0.0;
        double marginRightThreshold=0.0;

        public PDFPanel(boolean isInPdfFile) {
            this.isInPdfFile=isInPdfFile;
            // Only the input panel in windowed mode reacts to the mouse.
            if (isInPdfFile) {
                if (GUI) addMouseMotionListener(this);
                if (GUI) addMouseListener(this);
            }
            // A one-element pb with pn 0 keeps pb[pn] and pb[0] valid before any file is loaded.
            pb=new PageBound[1];
            pb[0]=new PageBound();
            pn=0;
        }

        /**
         * In batch mode no panel is laid out, so a fixed 392 by 450 size gives page rendering and
         * detection something to work with.
         */
        @Override
        public int getWidth() {
            return GUI?super.getWidth():392;
        }
        
        @Override
        public int getHeight() {
            return GUI?super.getHeight():450;
        }

        /**
         * load a pdf file
         *
         *
         */
        public void loadPDF(String fn) {
            // Closes the previously open file before replacing it.
            if (pdfFile!=null) pdfFile.close();
            pdfFile = new PDFFile(fn);
            // One slot per page plus slot 0 for the shared edges.
            pb=new PageBound[pdfFile.getNumPages()+1];
            clearPageBounds(true);
            // -1 never equals a clamped page, so the next showPage always reads a new image.
            pn=-1;
        }

        /**
         * With clear0 the shared pb[0] edges and the thresholds are reset too; without it they are
         * kept.
         */
        private void clearPageBounds(boolean clear0) {
            for (int i=clear0?0:1; i<pb.length; i++) {
                pb[i]=new PageBound();
            }
            if (clear0) {
                marginRightThreshold=0;
                marginLeftThreshold=0;
            }
        }

        /**
         * clear panel
         *
         *
         */
        public void clear() {
            // With pdfFile null, showPage returns early and getNumPages gives -1; with the image
            // null, paint draws nothing and getCurrentPageNumber gives -1.
            if (pdfFile!=null) pdfFile.close();
            pdfFile=null;
            currentPageImage=null;
            repaint();
        }

        /**
         * Per-page bounds are cleared so the next showPage re-detects them under the new setting,
         * while pb[0] keeps any shared edges.
         */
        public void setOneColumn(boolean oneColumn) {
            oneColumnDoc=oneColumn;
            clearPageBounds(false);
            if (oneColumnDoc)
                for (int p=1; p<pb.length; p++) { setOneColumn(p); }
        }

        /**
         * show page p, limited to the pages of the file
         *
         * @param p the page to show, counting from 1
         * @return the page number actually shown
         */
        public int showPage(int p) {
            return showPage(p, true);
        }
        
        /**
         * With repaint false, the size used by the margin getters is recorded here, because paint,
         * which normally records it, will not run.
         */
        public int showPage(int p, boolean repaint) {
            if (p==Integer.MIN_VALUE || pdfFile==null)
                return p;
            int n=pdfFile.getNumPages();
            // Clamps to 1..n, for example with 10 pages 0 becomes 1 and 15 becomes 10.
            p= Math.max(1, Math.min(n, p));
            // The image is only rendered again when the page changes.
            if (pn!=p) {
                pn = p;
                readNewPageImage(p);
            }
            // A zero edge means not yet detected; rt and rb are not checked because detection
            // keeps them equal to lt and lb.
            if (isInPdfFile && (pb[pn].lt==0 ||
                                pb[pn].lb==0 ||
                                pb[pn].ll==0 ||
                                pb[pn].lr==0 ||
                                pb[pn].rl==0 ||
                                pb[pn].rr==0 )) {
                int [][]pixmap = getPixmap();
                set2ColumnBounds(pixmap);
                if (debug) showMaxRuns();
            }

            // In batch mode no paint happens, so the margin getters depend on this branch having
            // set lastpw and lastph.
            if (repaint)
                repaint();
            else {
                pb[pn].lastpw=pw;
                pb[pn].lastph=ph;
            }
            return p;
        }

        /**
         * Renders page p at the panel size, rescales its stored bounds to the new image size and
         * centres the image.
         */
        private void readNewPageImage(int p) {
            int width=getWidth();
            int height=getHeight();
            // Uses the panel size, so the rendered size tracks the window, or 392 by 450 in batch
            // mode.
            currentPageImage = pdfFile.getImage(p, width, height);
            pw=currentPageImage.getWidth();
            ph=currentPageImage.getHeight();
            // Must run before ml and mt change and before paint records the new lastpw and lastph,
            // since adjX and adjY compare against the old size.
            adjustBoundsFromResize(p);
            // Half the gap between image and panel, for example a panel 392 wide and an image 300
            // wide give ml 46.
            ml=Math.max(0,Math.abs(pw-width))/2;
            mt=Math.max(0,Math.abs(ph-height))/2;
        }

        /**
         * Scales each edge of pb[p] by the new size over the last drawn size of the current page
         * pn, for example ll 100 with lastpw 400 and pw 300 becomes 75; zero and negative edges
         * stay as they are.
         */
        public void adjustBoundsFromResize(int p) {
            pb[p].ll=adjX(pb[p].ll);
            pb[p].lt=adjY(pb[p].lt);
            pb[p].lr=adjX(pb[p].lr);
            pb[p].lb=adjY(pb[p].lb);
            pb[p].rl=adjX(pb[p].rl);
            pb[p].rt=adjY(pb[p].rt);
            pb[p].rr=adjX(pb[p].rr);
            pb[p].rb=adjY(pb[p].rb);
        }


        /**
         * The pixmap is indexed [x][y], so p.length is the image width and p[0].length its height
         * in the detection code.
         */
        public int[][] getPixmap() {
            return new DImage(currentPageImage).getPixmap();
        }

    /**
     * Opens a window 1.5 page heights tall with the page on top and, below it, one bar per column
     * at half its profile value; the four column edges are drawn in red, and negative edges are
     * skipped.
     */
    private void showMaxRuns() {
        DWindow w=new DWindow(pw,ph*3/2);
        DImage img = new DImage(currentPageImage);
        w.draw(0,0,img);
        int x;
        for (x=0; x<maxRunsY.length; x++)
            w.drawLine(x,ph,x,ph+maxRunsY[x]/2);
        x=(int)pb[pn].ll;
        if (x>=0)
            w.drawLine(DWindow.RED, x,ph,x,ph+maxRunsY[x]/2);
        x=(int)pb[pn].lr;
        if (x>=0)
            w.drawLine(DWindow.RED, x,ph,x,ph+maxRunsY[x]/2);
        x=(int)pb[pn].rl;
        if (x>=0)
            w.drawLine(DWindow.RED, x,ph,x,ph+maxRunsY[x]/2);
        x=(int)pb[pn].rr;
        if (x>=0)
            w.drawLine(DWindow.RED, x,ph,x,ph+maxRunsY[x]/2);
    }

    /**
     * Finds the page's top, bottom and column edges in pixmap p from runs of flat pixels, then
     * decides between one and two columns. An edge is recomputed only when it is still zero or
     * pb[0] supplies a shared start value.
     */
    private void set2ColumnBounds(int [][]p) {
        //set lt
        double yy=1;
        // Scans down from row 1, or from the shared top, through the top third, while each row's
        // longest flat run is no shorter than the last.
        if (pb[0].lt>0 || pb[pn].lt==0) {
            if (pb[0].lt>0)
                pb[pn].lt=pb[pn].rt=yy=pb[0].lt;
            int maxLen=0;
            // For example rows 1 to 40 flat across 391 pixels and row 41 with a longest run of 120
            // stop the scan at lt 40, which the step below moves up to 38.
            for (int y=(int)yy; y<p[0].length/3; y++) {
                int runLength=maxRun(getHLine(p,y),0,0,p.length-1);
                if (runLength<maxLen) break;
                maxLen=runLength;
                pb[pn].lt=y;
            }
            // Moves two pixels up for a margin but stays at row 1 or below.
            pb[pn].lt=Math.max(1,pb[pn].lt-2);
            pb[pn].rt=pb[pn].lt;
        }
        //set lb
        yy=p[0].length-2;
        // Mirrors the top scan upward from the bottom row, or the shared bottom, never going
        // within five rows of lt.
        if (pb[0].lb>0 || pb[pn].lb==0) {
            if (pb[0].lb>0)
                pb[pn].lb=pb[pn].rb=yy=pb[0].lb;
            int maxLen=0;
            for (int y=(int)yy; y>pb[pn].lt+5; y--) {
                int runLength=maxRun(getHLine(p,y),0,0,p.length-1);
                if (runLength<maxLen) break;
                maxLen=runLength;
                pb[pn].lb=y;
            }
            // Moves two pixels down but stays inside the image.
            pb[pn].lb=Math.min(p[0].length-1,pb[pn].lb+2);
            pb[pn].rb=pb[pn].lb;
        }

        // Column 0 is skipped and stays 0 before smoothing.
        maxRunsY=new int[p.length];
        for (int x=1; x<p.length; x++) {
            maxRunsY[x]=maxRun(getVLine(p,x),0,(int)pb[pn].lt,(int)pb[pn].lb);
        }
        // Smoothing keeps a single odd column from being taken as a peak or a drop.
        maxRunsY=lowpass(maxRunsY);

        //set ll
        if (pb[0].ll>0 || pb[pn].ll==0) {
            // Starts at the shared edge, or the current one, which is 0 when undetected.
            if (pb[0].ll>0) pb[pn].ll=pb[0].ll;
            // The leftmost highest profile value in the left third is taken as the left margin.
            int maxI=maxILeftMost(maxRunsY,(int)pb[pn].ll,p.length/3);
            int xi;
            // Walks right until two neighbouring columns both drop below the peak by more than
            // marginLeftThreshold.
            for (xi=maxI; xi<p.length/3; xi++) {
                if (lessThanLR(maxRunsY,xi,maxI,marginLeftThreshold))
                    break;
            }
            // For example a peak at 20 with columns 31 and 32 dropping stops at 31 and gives ll
            // 29; ll never moves left of the peak.
            pb[pn].ll=Math.max(maxI,xi-2);
        }

        //set lr
        if (oneColumnPage()) {
            // One column: the rightmost peak in the right third marks the right margin, and lr is
            // found by walking left from it.
            if (pb[0].lr>0 || pb[pn].lr==0) {
                if (pb[0].lr>0) pb[pn].lr=pb[0].lr;
                int maxI=maxIRightMost(maxRunsY,p.length*2/3,(int)(pb[0].lr>0?pb[0].lr:p.length-2));
                int xi;
                for (xi=maxI; xi>p.length*2/3; xi--) {
                    if (lessThanRL(maxRunsY,xi,maxI,marginRightThreshold))
                        break;
                }
                pb[pn].lr=Math.min(maxI,xi+2);
            }
        } else {
            //set rr, then lr and rl around the middle gap
            if (pb[0].rr>0 || pb[pn].rr==0) {
                // Two columns: rr comes from the right margin the same way lr does for a single
                // column.
                if (pb[0].rr>0) pb[pn].rr=pb[0].rr;
                int maxI=maxIRightMost(maxRunsY,p.length*2/3,(int)(pb[0].rr>0?pb[0].rr:p.length-2));
                int xi;
                for (xi=maxI; xi>p.length*2/3; xi--) {
                    if (lessThanRL(maxRunsY,xi,maxI,marginRightThreshold))
                        break;
                }
                pb[pn].rr=Math.min(maxI,xi+2);
            }
            // The gutter is the middle-third peak nearest the centre.
            int maxI=maxIMidMost(maxRunsY,p.length/3,p.length*2/3);
            if (pb[0].lr>0 || pb[pn].lr==0) {
                if (pb[0].lr>0) pb[pn].lr=pb[0].lr;
                int xi;
                // lr walks left from the gutter until two columns are more than 10% below it; rl
                // walks right the same way and is recomputed on every detection.
                for (xi=maxI; xi>p.length/3; xi--)
                    if (lessThanRL(maxRunsY,xi,maxI,0.1))
                        break;
                pb[pn].lr=Math.min(maxI,xi+2);
            }
            int xi;
            for (xi=maxI; xi<p.length*2/3; xi++)
                if (lessThanLR(maxRunsY,xi,maxI,0.1))
                    break;
            pb[pn].rl=Math.max(maxI,xi-2);
        }
        // Without a forced single column, the detected layout is checked and may be reduced to one
        // column or forced into two.
        if (oneColumnDoc || vcut==VCUT_OFF) {
            setOneColumn(pn);
        } else {
            int pwidth=(int)(pb[pn].rr-pb[pn].ll);
            int lw=(int)(pb[pn].lr-pb[pn].ll);
            int rw=(int)(pb[pn].rr-pb[pn].rl);
            int sep=(int)(pb[pn].rl-pb[pn].lr);
            // tiny is 10% of the image width.
            int tiny=pw/10;
            double avg=average(maxRunsY,(int)pb[pn].ll,(int)pb[pn].rr);
            // A value near 1 means the gutter column is no blanker than the text area on average.
            double lr2avg=maxRunsY[(int)pb[pn].lr]/avg;
            // For example ll 30, lr 190, rl 200, rr 360 with pw 392 give lw 160, rw 160, sep 10
            // and span 330 against a limit of 235.2, so only the gutter ratio can still reject two
            // columns.
            if (rw<=tiny || (0.9<lr2avg && lr2avg<1.1) ||
                pwidth < 0.6*pw ||
                    Math.abs(sep)>0.2*Math.max(lw,rw) ||
                    Math.abs(lw-rw)>0.2*Math.max(lw,rw)) {
                // In auto mode a failed check gives one column; in on mode the split is forced
                // instead.
                if (vcut==VCUT_AUTO) {
                    setOneColumn(pn);
                } else if (vcut==VCUT_ON) {
                    // The edge nearer the image centre becomes the cut, and the other edge is put
                    // 2 pixels past it; with centre 196, lr 190 and rl 230, rl becomes 188.
                    if (Math.abs(pb[pn].lr-p.length/2)<Math.abs(pb[pn].rl-p.length/2)) {
                        pb[pn].rl=pb[pn].lr-2;
                    } else {
                        pb[pn].lr=pb[pn].rl+2;
                    }
                }
            }
        }
        // The bottom lies at least half an image height below lt, but no lower than two rows from
        // the bottom; for height 450 and lt 38 that is row 263 or more.
        pb[pn].lb=pb[pn].rb=Math.max(Math.min(p[0].length-2, pb[pn].lt+p[0].length/2), pb[pn].lb);
        // Keeps the edges inside the image width.
        pb[pn].ll=Math.max(0, Math.min(pw-1,pb[pn].ll));
        pb[pn].lr=Math.max(0, Math.min(pw-1,pb[pn].lr));
        // rl and rr of -1 mark a page with no right box, so they are only clamped when positive.
        if (pb[pn].rl>0)
            pb[pn].rl=Math.max(0, Math.min(pw-1,pb[pn].rl));
        if (pb[pn].rr>0)
            pb[pn].rr=Math.max(0, Math.min(pw-1,pb[pn].rr));
    }

    /**
     * Turns a page with a right box into one column: the left box is widened to rr, or to the
     * shared lr when one is set, and rl and rr become -1.
     */
    private void setOneColumn(int p) {
        if (pb[p].rr>0) {
            // rl = rr = -1
            pb[p].lr=pb[0].lr>0?pb[0].lr:pb[p].rr;
            // -1 is what oneColumnPage and the clamps in set2ColumnBounds read as no right box.
            pb[p].rl=-1;
            pb[p].rr=-1;
        }
    }

    private double average(int []d) {
        return average(d,0,d.length-1);
    }
    
    /**
     * Both ends are included, so a 2 and b 4 average three values; the sum is an int.
     */
    private double average(int []d, int a, int b) {
        int sum=0;
        for (int i=a; i<=b; i++)
            sum+=d[i];
        return sum/(double)(b-a+1);
    }

    /**
     * Population standard deviation over the whole array, dividing by its length.
     */
    private double stddev(int []d) {
        double avg=average(d);
        double sum=0;
        for (int i=0; i<d.length; i++) {
            double dt=d[i]-avg;
            sum+=dt*dt;
        }
        return Math.sqrt(sum/d.length);
    }

    /**
     * Three-point moving average with integer division; the ends use two points, so [3,6,9] gives
     * [4,6,7]. The array needs at least two values.
     */
    private int[] lowpass(int []d) {
        int n=d.length;
        int n1=n-1;
        int []out=new int[n];
        for (int i=1; i<n1; i++) {
            out[i]=(d[i-1]+d[i]+d[i+1])/3;
        }
        out[0]=(d[0]+d[1])/2;
        out[n1]=(d[n1-1]+d[n1])/2;
        return out;
    }

    /**
     * True when a is below b by more than the fraction e of b; with b 400 and e 0.1, a 350 passes
     * (50 > 40) and 370 does not.
     */
    private boolean lessThan(int a, int b, double e) {
        return (b-a)>b*e;
    }
    
    /**
     * Checks d[b] and d[b+1] against the peak d[a], so one dipping column alone does not end a
     * walk; at the array end only one is checked.
     */
    private boolean lessThanLR(int []d,int b,int a,double e) {
        for (int i=b; i<b+2 && i<d.length; i++) {
            if (!lessThan(d[i],d[a],e))
                return false;
        }
        return true;
    }

    /**
     * Same test as lessThanLR, checking d[b] and d[b-1] for walks to the left.
     */
    private boolean lessThanRL(int []d,int b,int a,double e) {
        for (int i=b; i>b-2 && i>=0; i--) {
            if (!lessThan(d[i],d[a],e))
                return false;
        }
        return true;
    }

    /*
     * return max-run length of value v
     *
     */
    private int maxRun(int []d,int v,int beg,int end) {
        int runLength=0;
        int maxRunLength=0;
        boolean found=false;
        for (int i=beg; i<=end; i++) {
            if (d[i]==v) {
                found=true;
                runLength++;
            } else {
                if (found) {
                    if (runLength>maxRunLength) maxRunLength=runLength;
                    found=false;
                    runLength=0;
                }
            }
        }
        return Math.max(runLength,maxRunLength);
    }

    /**
     * Strict > keeps the leftmost index on ties.
     */
    private int maxILeftMost(int []d,int a,int b) {
        int maxI=a;
        for (int i=a+1; i<=b; i++) {
            if (d[i]>d[maxI])
                maxI=i;
        }
        return maxI;
    }

    /**
     * Scans from b downward, so ties keep the rightmost index.
     */
    private int maxIRightMost(int []d,int a,int b) {
        int maxI=b;
        for (int i=b-1; i>=a; i--) {
            if (d[i]>d[maxI])
                maxI=i;
        }
        return maxI;
    }

    /**
     * Both halves include mid; the higher peak wins, and on a tie the one nearer mid.
     */
    private int maxIMidMost(int []d,int a,int b) {
        int mid=(a+b)/2;
        int maxR=maxILeftMost(d, mid, b);
        int maxL=maxIRightMost(d, a, mid);
        // For example a 130, b 261 and equal peaks at 200 and 190 are both 5 from mid 195, so the
        // left one, 190, is returned.
        if (d[maxR]>d[maxL])
            return maxR;
        else if (d[maxL]>d[maxR])
            return maxL;
        else 
            return (maxR-mid<mid-maxL) ? maxR : maxL;
    }


    /**
     * Turns row y into darkness, 255 minus grey, and differences it, so zeros mark neighbours of
     * equal shade whether blank or solid.
     */
    private int[] getHLine(int [][]p, int y) {
      try {
          int []d=new int[p.length];
          for (int x=0; x<p.length; x++) {
            d[x]=255-getGrey(p[x][y]);
          }
          return getDiff(d);
      } catch(RuntimeException e) {
        // On an index error the pixmap is shown and the sizes printed before the exception is
        // rethrown.
        DWindow w=new DWindow();
        w.setPixmap(p);
        System.out.println("y = "+y+"px = "+p.length+"py = "+p[0].length);
        throw e;
      }
    }

    
    /**
     * The same transform as getHLine, down column x.
     */
    private int[] getVLine(int [][]p, int x) {
      int []d=new int[p[0].length];
      for (int y=0; y<p[0].length; y++) {
        d[y]=255-getGrey(p[x][y]);
      }
      return getDiff(d);
    }
    
    /**
     * Plain mean of the three channels.
     */
    private int getGrey(int c) {
      int r=DImage.getR(c);
      int g=DImage.getG(c);
      int b=DImage.getB(c);
      return (r+g+b)/3;
    }
    
    /**
     * dd[0] stays 0, so each line starts with a zero counted by maxRun; [10,10,40] gives [0,0,30].
     */
    private int[] getDiff(int []d) {
      int []dd=new int[d.length];
      for (int i=1; i<dd.length; i++)
        dd[i]=d[i]-d[i-1];
      return dd;
    }

        /**
         * return current page number
         *
         * @return current page number counting from 1
         */
        public int getCurrentPageNumber() {
            // -1 also tells cutNmerge that nothing is shown yet.
            if (currentPageImage == null) {
                return -1;
            }
            return pn;
        }


        /**
         * get number of pages of this file
         *
         * @return number of pages
         */
        public int getNumPages() {
            if (pdfFile == null) {
                return -1;
            }
            return pdfFile.getNumPages();
        }

        /**
         * get left   margin of the left box of the pdf page from drawn box
         *
         */
        public double getLLMargin(int p,double pdfPageWidth) {
            // Scales an image-pixel edge to PDF units with the last drawn width, for example ll
            // 30, lastpw 300 and page width 612 give 61.2. lastpw must already be set by paint or
            // showPage(p,false).
            return pb[p].ll*pdfPageWidth/pb[p].lastpw;
        }
        /**
         * get right  margin of the left box of the pdf page from drawn box
         *
         */
        public double getLRMargin(int p,double pdfPageWidth) {
            // Right-hand margins are measured from the right side, so lr 190 with the same sizes
            // gives 224.4.
            return (pb[p].lastpw-pb[p].lr)*pdfPageWidth/pb[p].lastpw;
        }
        /**
         * get left   margin of the right box of the pdf page from drawn box
         *
         */
        public double getRLMargin(int p,double pdfPageWidth) {
            return pb[p].rl*pdfPageWidth/pb[p].lastpw;
        }
        /**
         * get right  margin of the right box of the pdf page from drawn box
         *
         */
        public double getRRMargin(int p,double pdfPageWidth) {
            return (pb[p].lastpw-pb[p].rr)*pdfPageWidth/pb[p].lastpw;
        }
        /**
         * get top    margin of the pdf page from drawn box
         *
         */
        public double getLTMargin(int p,double pdfPageHeight) {
            return pb[p].lt*pdfPageHeight/pb[p].lastph;
        }
        /**
         * get bottom margin of the pdf page from drawn box
         *
         */
        public double getLBMargin(int p,double pdfPageHeight) {
            return (pb[p].lastph-pb[p].lb)*pdfPageHeight/pb[p].lastph;
        }

        /**
         * Zero and negative edges are kept, and with no recorded width the value is unchanged.
         */
        private double adjX(double x) {
            if (x<=0) return x;
            return pb[pn].lastpw==0?x:x*pw/pb[pn].lastpw;
        }

        private double adjY(double y) {
            if (y<=0) return y;
            return pb[pn].lastph==0?y:y*ph/pb[pn].lastph;
        }


        /**
         * On a size change the current page is rendered again and both pb[pn] and the shared pb[0]
         * are rescaled before drawing.
         */
        @Override
        synchronized public void paint(Graphics g) {
        super.paint(g);

        if (currentPageImage == null) {
            return;
        }

        int width=getWidth();
        int height=getHeight();

        // Rescaling must come before the new lastpw and lastph are stored at the end of paint.
        if (lastPanelWidth!=width || lastPanelHeight!=height) {
            readNewPageImage(pn);
            adjustBoundsFromResize(0);
            lastPanelWidth=width;
            lastPanelHeight=height;
        }

        g.drawImage(currentPageImage, ml, mt, null);
        // The output panel only shows the page image.
        if (!isInPdfFile) return;

        g.setColor(GREEN);
        // The green fill covers the left box from ll to lr and lt to lb.
        g.fillRect((int)(ml+pb[pn].ll), (int)(mt+pb[pn].lt), (int)(pb[pn].lr-pb[pn].ll), (int)(pb[pn].lb-pb[pn].lt));
        // The blue right box is drawn only for two-column pages.
        if (!oneColumnPage()) {
            g.setColor(BLUE);
            g.fillRect((int)(ml+pb[pn].rl), (int)(mt+pb[pn].rt), (int)(pb[pn].rr-pb[pn].rl), (int)(pb[pn].rb-pb[pn].rt));
        }

        // A black line at the vertical middle marks where a half cut splits each column.
        if (halfColumn()) {
            g.setColor(Color.BLACK);
            g.drawLine(ml, (int)(mt+(pb[pn].lb+pb[pn].lt)/2), ml+pw, (int)(mt+(pb[pn].lb+pb[pn].lt)/2));
        }

        // The overlap in panel pixels, 7 while ph matches the image height.
        int ov=(int)(topBottomOverlap*ph/currentPageImage.getHeight());
        
        Graphics2D g2=(Graphics2D)g;
        g2.setStroke(stroke);
        g2.setColor(Color.RED);
        int x=0, y=0;
        double wdth=pb[pn].lr-pb[pn].ll, hght=pb[pn].lb-pb[pn].lt;
        // Subpages 1 and 3 start ov above the middle, so the two halves overlap.
        switch (subPage) {
            case 0: x=(int)(ml+pb[pn].ll); y=(int)(mt+pb[pn].lt); break;
            case 1: x=(int)(ml+pb[pn].ll); y=(int)(mt+(pb[pn].lb+pb[pn].lt)/2-ov); break;
            case 2: x=(int)(ml+pb[pn].rl); y=(int)(mt+pb[pn].lt); wdth=pb[pn].rr-pb[pn].rl;break;
            case 3: x=(int)(ml+pb[pn].rl); y=(int)(mt+(pb[pn].lb+pb[pn].lt)/2-ov); wdth=pb[pn].rr-pb[pn].rl;break;
        }
        // Half height plus the overlap, only when columns are cut in half.
        if (halfColumn()) hght=(pb[pn].lb-pb[pn].lt)/2+ov;
        g2.drawRect(x, y, (int)wdth, (int)hght);
        // XOR drawing keeps the ratio text visible on light or dark areas.
        g.setXORMode(Color.WHITE); 
        g.setFont(bigFont);
        // The selected box's width over height with two decimals, for example 160 by 410 shows
        // 0.39.
        g.drawString(decimalFormat.format(wdth/hght), x+2,y+20);

        // Stored for the next resize rescale and for the margin getters.
        pb[pn].lastpw=pw;
        pb[pn].lastph=ph;
    }

        /**
         * On and off force the answer; in auto mode a left box narrower than half its height, such
         * as 160 by 410, is cut.
         */
        boolean halfColumn() {
            if (hcut!=HCUT_AUTO)
                    return (hcut==HCUT_ON);
            return  (hcut==HCUT_ON) ||
                    (pb[pn].lr-pb[pn].ll)/(pb[pn].lb-pb[pn].lt)<.5;
        }
        /**
         * Off means one column and on means two; in auto mode the document flag or a -1 right edge
         * decides.
         */
        boolean oneColumnPage() {
            if (vcut!=VCUT_AUTO)
                    return (vcut==VCUT_OFF);
            return oneColumnDoc || pb[pn].rl==-1 || pb[pn].rr==-1;
        }
        /**
         * -1 when idle; the first drag event sets a mode, which sticks until release so the same
         * edge keeps following the pointer even outside its 5-pixel zone.
         */
        private int draggingMode=-1;
        private int xPressed,yPressed;
        private final static int MOVE_LEFT_BOX=0;
        private final static int MOVE_RIGHT_BOX=1;
        private final static int RESIZE_LEFT_WEST=2;
        private final static int RESIZE_RIGHT_WEST=3;
        private final static int RESIZE_LEFT_EAST=4;
        private final static int RESIZE_RIGHT_EAST=5;
        private final static int RESIZE_NORTH=6;
        private final static int RESIZE_SOUTH=7;
        /**
         * Copies of the left and right edges taken at each press.
         */
        double pll,plr,prr;

        /**
         * The anchor is kept in image pixels, the space the bounds use.
         */
        public void mousePressed(MouseEvent e) {
            xPressed=e.getX()-ml;
            yPressed=e.getY()-mt;
            pll=pb[pn].ll;
            plr=pb[pn].lr;
            prr=pb[pn].rr;
        }

        /**
         * A right-button release makes the dragged edge shared: it goes into pb[0] and is zeroed
         * on every page, so each page re-detects that edge from the shared start when shown.
         */
        public void mouseReleased(MouseEvent e) {
            if (e.getButton()==MouseEvent.BUTTON3) {
                // right button: apply the dragged edge to all pages
                if (draggingMode==RESIZE_NORTH) {
                    // The top, bottom and left-west cases apply to any page layout.
                    pb[0].lt=pb[0].rt=pb[pn].lt;
                    for (int i=1; i<pb.length; i++) {
                        pb[i].rt=pb[i].lt=0;
                    }
                } else if (draggingMode==RESIZE_SOUTH) {
                    pb[0].lb=pb[0].rb=pb[pn].lb;
                    for (int i=1; i<pb.length; i++) {
                        pb[i].rb=pb[i].lb=0;
                    }
                } else if (draggingMode==RESIZE_LEFT_WEST) {
                    pb[0].ll=pb[pn].ll;
                    for (int i=1; i<pb.length; i++) {
                        pb[i].ll=0;
                    }
                } else if (oneColumnPage() && draggingMode==RESIZE_LEFT_EAST) {
                    // The left box's east edge is shared only in one-column mode and the right
                    // box's east edge only in two-column mode; moves and the right box's west edge
                    // are never shared.
                    pb[0].lr=pb[pn].lr;
                    for (int i=1; i<pb.length; i++) {
                        pb[i].lr=0;
                    }
                } else if (!oneColumnPage() && draggingMode==RESIZE_RIGHT_EAST) {
                    pb[0].rr=pb[pn].rr;
                    for (int i=1; i<pb.length; i++) {
                        pb[i].rr=0;
                    }
                }
                // Re-detects the current page at once with the new shared edge.
                showPage(pn);
            }
            // Any release ends the drag, so the next drag picks its edge again.
            draggingMode=-1;
        }
        
        /**
         * Smallest value in d from a to b, both ends included.
         */
        private int min(int []d,int a, int b) {
            int min=d[a];
            for (int i=a+1; i<=b; i++) {
                if (d[i]<min)
                    min=d[i];
            }
            return min;
        }

        public void mouseExited(MouseEvent e) {
            frame.setCursor(cursorNormal);
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseClicked(MouseEvent e) {
        }

        /**
         * Each event applies the movement since the previous one and then moves the anchor, so
         * offsets add up.
         */
        public void mouseDragged(MouseEvent e) {
            int x=e.getX()-ml;
            int y=e.getY()-mt;
            adjustBound(x,y);
            xPressed=x;
            yPressed=y;
            repaint();
        }

        /**
         * Edits copies of the eight edges and applies them only if the result passes the checks
         * below. The first matching test wins, in the order west edges, east edges, top, bottom,
         * box moves.
         */
        private void adjustBound(int x,int y) {
            if (currentPageImage == null) {
                return;
            }

            double ll0=pb[pn].ll;
            double lt0=pb[pn].lt;
            double lr0=pb[pn].lr;
            double lb0=pb[pn].lb;
            double rl0=pb[pn].rl;
            double rt0=pb[pn].rt;
            double rr0=pb[pn].rr;
            double rb0=pb[pn].rb;

            // Movement since the last press or drag event, in image pixels.
            int dx=x-xPressed;
            int dy=y-yPressed;

            if (resizeLeftWest(x,y)) {
                ll0+=dx;
                draggingMode=RESIZE_LEFT_WEST;
            } else if (resizeRightWest(x,y)) {
                rl0+=dx;
                draggingMode=RESIZE_RIGHT_WEST;
            } else if (resizeLeftEast(x,y)) {
                lr0+=dx;
                draggingMode=RESIZE_LEFT_EAST;
            } else if (resizeRightEast(x,y)) {
                rr0+=dx;
                draggingMode=RESIZE_RIGHT_EAST;
            } else if (resizeNorth(x,y)) {
                lt0+=dy;
                rt0+=dy;
                draggingMode=RESIZE_NORTH;
            } else if (resizeSouth(x,y)) {
                lb0+=dy;
                rb0+=dy;
                draggingMode=RESIZE_SOUTH;
            } else if (moveLeftBox(x,y)) {
                ll0+=dx;
                lr0+=dx;
                draggingMode=MOVE_LEFT_BOX;
            } else if (moveRightBox(x,y)) {
                rl0+=dx;
                rr0+=dx;
                draggingMode=MOVE_RIGHT_BOX;
            }
            // tiny is 10% of the panel width, not of the image, so a 392-wide panel gives 39.2.
            double tiny=getWidth()*.1;
            // Any box leaving the image, narrower or shorter than tiny, or a right box starting
            // too far right rejects the whole step; rl > 0 skips right-box checks for one-column
            // pages. A rejected step leaves the bounds unchanged.
            if (ll0<0 || rr0>pw || lr0<tiny || (rl0>0 && rl0<tiny) ||
                lt0<0 || rt0<0 || lr0>pw ||
                rl0>pw-tiny || lb0>ph || rb0>ph || 
                lr0-ll0<tiny || (rl0>0 && rr0-rl0<tiny) ||
                lb0-lt0<tiny || rb0-rt0<tiny) {
            } else {
                // All eight edges are written together, so a move shifts both edges of a box.
                pb[pn].ll=ll0;
                pb[pn].lt=lt0;
                pb[pn].lr=lr0;
                pb[pn].lb=lb0;
                pb[pn].rl=rl0;
                pb[pn].rt=rt0;
                pb[pn].rr=rr0;
                pb[pn].rb=rb0;
            }

        }

        /**
         * Uses the same hit tests as dragging; while hovering draggingMode is -1, so only position
         * decides the cursor.
         */
        public void mouseMoved(MouseEvent e) {
            int x=e.getX()-ml;
            int y=e.getY()-mt;
            Cursor cursor=cursorNormal;
            if (resizeRightWest(x,y) || resizeLeftWest(x,y)) {
                cursor=cursorResizeWest;
            } else if (resizeRightEast(x,y) || resizeLeftEast(x,y)) {
                cursor=cursorResizeEast;
            } else if (resizeNorth(x,y)) {
                cursor=cursorResizeNorth;
            } else if (resizeSouth(x,y)) {
                cursor=cursorResizeSouth;
            } else if (moveLeftBox(x,y)) {
                cursor=cursorHand;
            } else if (moveRightBox(x,y)) {
                cursor=cursorHand;
            }
            frame.setCursor(cursor);
        }

        /**
         * && binds tighter than ||, so an active mode wins whatever the position; otherwise x must
         * be within 5 pixels of ll and y between lt and lb.
         */
        private boolean resizeLeftWest(int x, int y) {
            return draggingMode==RESIZE_LEFT_WEST ||
                  draggingMode<0 &&
                  Math.abs(x-pb[pn].ll)<=5 &&
                  pb[pn].lt<y && y<pb[pn].lb;
        }

        /**
         * Also requires the pointer nearer rl than lr, which splits a narrow gutter: with lr 190
         * and rl 194, x 193 picks the right box's west edge.
         */
        private boolean resizeRightWest(int x, int y) {
            return draggingMode==RESIZE_RIGHT_WEST ||
                   draggingMode<0 &&
                   Math.abs(x-pb[pn].rl)<=5 &&
                   Math.abs(x-pb[pn].rl)<Math.abs(x-pb[pn].lr) &&
                   pb[pn].lt<y && y<pb[pn].lb;
        }

        private boolean resizeLeftEast(int x, int y) {
            return draggingMode==RESIZE_LEFT_EAST ||
                   draggingMode<0 &&
                   Math.abs(x-pb[pn].lr)<=5 &&
                   Math.abs(x-pb[pn].lr)<Math.abs(x-pb[pn].rl) &&
                   pb[pn].lt<y && y<pb[pn].lb;
        }

        private boolean resizeRightEast(int x, int y) {
            return draggingMode==RESIZE_RIGHT_EAST ||
                   draggingMode<0 &&
                   Math.abs(x-pb[pn].rr)<=5 &&
                   pb[pn].lt<y && y<pb[pn].lb;
        }

        /**
         * The inside is shrunk by 5 pixels on each side so edge zones take priority over moving.
         */
        private boolean moveLeftBox(int x, int y) {
            return draggingMode==MOVE_LEFT_BOX ||
                    draggingMode<0 &&
                    pb[pn].ll+5<x && x<pb[pn].lr-5 &&
                    pb[pn].lt+5<y && y<pb[pn].lb-5;
        }

        private boolean moveRightBox(int x, int y) {
            return draggingMode==MOVE_RIGHT_BOX ||
                    draggingMode<0 &&
                    pb[pn].rl+5<x && x<pb[pn].rr-5 &&
                    pb[pn].rt+5<y && y<pb[pn].rb-5;
        }

        /**
         * Within 5 pixels of lt and inside either box horizontally; there is one top edge, since
         * lt and rt move together.
         */
        private boolean resizeNorth(int x, int y) {
            return draggingMode==RESIZE_NORTH ||
                   draggingMode<0 &&
                   Math.abs(y-pb[pn].lt)<=5 &&
                  (pb[pn].ll+5<x && x<pb[pn].lr-5 ||
                   pb[pn].rl+5<x && x<pb[pn].rr-5);
        }

        private boolean resizeSouth(int x, int y) {
            return draggingMode==RESIZE_SOUTH ||
                   draggingMode<0 &&
                   Math.abs(y-pb[pn].lb)<=5 &&
                  (pb[pn].ll+5<x && x<pb[pn].lr-5 ||
                   pb[pn].rl+5<x && x<pb[pn].rr-5);
        }

    }

    /**
     * Two radio groups for H-Cut and V-Cut whose initial selection matches hcut and vcut,
     * including values set on the command line.
     */
    class HVRadioButtons extends JPanel implements ActionListener {
        JRadioButton btHcutOn,btHcutOff,btHcutAuto;
        JRadioButton btVcutOn,btVcutOff,btVcutAuto;
        public HVRadioButtons() {
            super(new BorderLayout());

            btHcutOn = new JRadioButton("on");
            btHcutOff = new JRadioButton("off");
            btHcutAuto = new JRadioButton("auto");
            // Auto is preselected, then replaced below by whatever hcut holds.
            btHcutAuto.setSelected(true);
            ButtonGroup groupH = new ButtonGroup();
            groupH.add(btHcutOn);
            groupH.add(btHcutOff);
            groupH.add(btHcutAuto);
            btHcutOn.addActionListener(this);
            btHcutOff.addActionListener(this);
            btHcutAuto.addActionListener(this);
            // A 2-by-4 grid with a label and three choices per row; the negative gaps pack them
            // tightly.
            JPanel radioPanel = new JPanel(new GridLayout(2, 4, -4, -5));
            radioPanel.add(new JLabel("H-Cut"));
            radioPanel.add(btHcutOn);
            radioPanel.add(btHcutOff);
            radioPanel.add(btHcutAuto);
            if (hcut==HCUT_ON)      btHcutOn.setSelected(true);
            if (hcut==HCUT_OFF)     btHcutOff.setSelected(true);
            if (hcut==HCUT_AUTO)    btHcutAuto.setSelected(true);

            btVcutOn = new JRadioButton("on");
            btVcutOff = new JRadioButton("off");
            btVcutAuto = new JRadioButton("auto");
            ButtonGroup groupV = new ButtonGroup();
            groupV.add(btVcutOn);
            groupV.add(btVcutOff);
            groupV.add(btVcutAuto);
            btVcutOn.addActionListener(this);
            btVcutOff.addActionListener(this);
            btVcutAuto.addActionListener(this);
            radioPanel.add(new JLabel("V-Cut"));
            radioPanel.add(btVcutOn);
            radioPanel.add(btVcutOff);
            radioPanel.add(btVcutAuto);
            if (vcut==VCUT_ON)      btVcutOn.setSelected(true);
            if (vcut==VCUT_OFF)     btVcutOff.setSelected(true);
            if (vcut==VCUT_AUTO)    btVcutAuto.setSelected(true);

            // The option constants serve as commands, so actionPerformed can compare them by
            // reference and copy them straight into vcut and hcut.
            btHcutOn.setActionCommand(HCUT_ON);
            btHcutOff.setActionCommand(HCUT_OFF);
            btHcutAuto.setActionCommand(HCUT_AUTO);
            btVcutOn.setActionCommand(VCUT_ON);
            btVcutOff.setActionCommand(VCUT_OFF);
            btVcutAuto.setActionCommand(VCUT_AUTO);

            add(radioPanel, BorderLayout.BEFORE_LINE_BEGINS);
            setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
            
        }

        /**
         * A V-Cut change clears per-page bounds and re-detects the current page under the new
         * mode; an H-Cut change only redraws, since halfColumn reads hcut while painting.
         */
        public void actionPerformed(ActionEvent e) {
            String cmd=e.getActionCommand();
            if (cmd==VCUT_ON || cmd==VCUT_OFF || cmd==VCUT_AUTO) {
                vcut=cmd;
                inPdfPanel.setOneColumn(vcut==VCUT_OFF);
                showInPage(inPdfPanel.pn);
            } else if (cmd==HCUT_ON || cmd==HCUT_OFF || cmd==HCUT_AUTO) {
                hcut = cmd;
                showInPage(inPdfPanel.pn);
            }
        }
        
        /**
         * Called from Main.setEnabled so the radio buttons lock with the other controls.
         */
        public void setButtonEnabled(boolean enable) {
            btHcutOn.setEnabled(enable);
            btHcutOff.setEnabled(enable);
            btHcutAuto.setEnabled(enable);
            btVcutOn.setEnabled(enable);
            btVcutOff.setEnabled(enable);
            btVcutAuto.setEnabled(enable);
        }
    }

}
