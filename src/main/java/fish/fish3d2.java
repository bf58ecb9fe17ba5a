/*
 * Detects FISH spots in a set of 3D channels of one nucleus, one channel per input stack. The
 * constructor wraps each stack as an IntImage3D and notes which channel is named "Nucleus" and
 * which are TC_ channels. run() then applies median filtering with an SNR measure, top-hat
 * background removal, thresholded segmentation, optional colocalisation into virtual channels and
 * spot analysis, all on per-channel arrays indexed the same way. Filtered stacks are cached as
 * TIFF files in the nucleus directory. run() also picks which writer, OK, bad or under, later
 * output goes to; the getters and printSNR rely on the state it leaves.
 */
package fish;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Logger;

import u759.image3d.ColorImage3D;
import u759.image3d.IntImage3D;
import u759.utils.Chrono;

public class fish3d2 {
	 
    
    ResourceBundle Messages;
    FishColorImage3D fci3d;
    /**
     * One image per channel, null where the input stack was null; the filters replace entries in
     * place with their filtered results.
     */
    IntImage3D ci3d[];
    int dapi; //index du canal "Nucleus", -1 si absent
    /**
     * Used as a set: each key is the index of a channel whose name starts with "TC_" in any case,
     * stored with itself as value; those channels skip the top-hat and are flagged TC before
     * segmentation.
     */
    Hashtable<Integer, Integer> tc_list; //images interdites lors des TopHat
    int    colornumber;                  // nombre de couleurs sur l'image
    String names[];                    // tableau des noms des colorants
    int    vois;                      // rayons des voisinages pour le filtre median
    double resXY;                             // résolution
    double resZ;
    BufferedWriter out,  outOk,  outBad,outUnder; // sorties standards et erreurs
    FishImage3D segimg[];                // image segmentee avec les gouttes
    Vector v[];                        // vecteur des objets de chaque canal
    /**
     * Per-channel threshold, first taken from the configuration or from a manual nucleus setting,
     * then replaced by the values the segmentation reports back.
     */
    int seuil[];                    // seuil utilise
    FishImage3D.SeuilType[] seuilType;
    int nbobj[];                     // nombre d'objets dans l'image
    boolean showSegImage, save, filtree; // affiche et/ou enregistre l'image segmentee
    String dirsvg;                     // repertoire de sauvegarde
    /**
     * Per-channel signal/noise ratio, left at -1 for a channel whose image is null.
     */
    int snr[];                         // rapport signal/bruit
    int seuilSNR[];
    FishConfPlus conf[]; //configuration de la manip
    int nbobjmax[];
    String message;
    boolean showInside = true, showResult2D = false,saveXLS = false;
    boolean coloc = false;
    /**
     * Fraction of each object's volume that the shared pixels must exceed; colocalisation itself
     * runs only when coloc is set to true.
     */
    double pctcoloc = 0.025;//2.5%
    //variables preferences
    boolean debug = false;
    boolean showdebug = false;
    private Properties fish3dProperties;
    /**
     * Set only by the second constructor; run() and both filters read the output directory and
     * per-channel manual thresholds from it.
     */
    private Nucleus nucleus;
    private Logger logger;

    /**
     * Channel count comes from image.length, so name and fc must have at least that many entries,
     * all in the same channel order.
     */
    public fish3d2(ImageStack image[], String name[], int vois, double resxy, double resz, BufferedWriter out, BufferedWriter outBad, BufferedWriter outUnder, boolean showsegmentedimage, boolean saveimage, boolean Filtree, String repsvg, FishConfPlus fc[], Logger logger) {
        this.showSegImage = showsegmentedimage;
        this.save = saveimage;

        this.colornumber = image.length;
        this.names = name;
        this.vois = vois;
        this.resXY = resxy;
        this.resZ = resz;
        this.filtree = Filtree;

        this.dirsvg = repsvg;
        this.conf = fc;
        this.logger = logger;

        this.outOk = out;
        this.outBad = outBad;
        this.outUnder = outUnder;
        // Placeholder only; run() replaces it with a composite sized to the channel count.
        fci3d = new FishColorImage3D(logger);
        //construction des IntImage3D
        ci3d = new IntImage3D[colornumber];


        if (debug) {
            System.out.println("colornumber:" + colornumber);
            for (int i = 0; i < colornumber; i++) {
                System.out.println("conf " + conf[i]);
            }
        }

        dapi = -1;
        tc_list = new Hashtable();

        for (int i = 0; i < colornumber; i++) {
            if (image[i] != null) {
                ci3d[i] = new IntImage3D(image[i], logger);
            } else {
                ci3d[i] = null;
            }

            // Exact match ignoring case; if several channels carry that name, the last one becomes
            // the DAPI channel.
            if (name[i].compareToIgnoreCase("Nucleus") == 0) {
                dapi = i;
            }
            if (name[i].toUpperCase().startsWith("TC_")) {
                tc_list.put(i, i);
            }
        }
        if (debug) {
            IJ.write("dapi=" + dapi);
            IJ.write("tc=" + tc_list.keys().toString());
        }
    }

    public fish3d2(ImageStack image[], String name[], int _vois, double _resxy, double resz, BufferedWriter out, BufferedWriter outBad, BufferedWriter outUnder, boolean showSegImage, boolean save, boolean Filtree, Nucleus nucleus, FishConfPlus[] fc, Logger logger) {

        // The nucleus directory doubles as the save directory, so nucleus must not be null.
        this(image, name, _vois, _resxy, resz, out, outBad, outUnder, showSegImage, save, Filtree, nucleus.getAbolutePath(), fc, logger);
        this.nucleus = nucleus;

    }

    public void run() {
        Chrono chrono = new Chrono();

        // The bundle is loaded here, and both filters read Messages, so they only work when called
        // from run().
        Messages = ResourceBundle.getBundle("i18n/Fish3D_Bundle");
        double dist[][] = new double[colornumber][colornumber], distold[][] = new double[colornumber][colornumber];
        
        boolean morphos[] = new boolean[colornumber];
        this.snr = new int[colornumber];
        this.seuilSNR = new int[colornumber];
        this.seuil = new int[colornumber];

        // With config thresholds 100 and a nucleus setting of MANUAL with 80 for that channel
        // name, seuil becomes 80; any other threshold type keeps the config value.
        for (int i = 0; i < colornumber; i++) {
            snr[i] = -1;
            seuilSNR[i] = (int)conf[i].getSNR1();
            morphos[i] = conf[i].getMorphoMath();
            seuil[i] = conf[i].getSeuil();
            if (!nucleus.getChannels().isEmpty() && nucleus.getChannels().get(conf[i].getName()).getSeuilType() != null) {
                if (nucleus.getChannels().get(conf[i].getName()).getSeuilType() == FishImage3D.SeuilType.MANUAL) {
                    seuil[i] = nucleus.getChannels().get(conf[i].getName()).getSeuil();
                }
            }
        }

        //1ere phase : filtrage et calcul du SNR
        chrono.start();
        filtrageMedian();
        chrono.stop();
        if (debug) {
            System.out.println("median done");
        }
        System.out.println("Median : " + chrono.delayString());
        // Output starts on the OK writer and is only moved to the bad or under writer by later
        // checks.
        out = outOk;
        this.message = "OK";
        boolean badsnr = false;
        // The SNR test is skipped for images that were already filtered.
        if (filtree == false) {
            for (int i = 0; i < colornumber; i++) {
                // With seuilSNR 4, an SNR of 4 or less marks the run as bad; a threshold of -1
                // disables the test, while a null channel keeps its SNR of -1 and fails any other
                // threshold.
                if (snr[i] <= seuilSNR[i] && seuilSNR[i]!=-1) {
                    badsnr = true;
                }

            }
        }
        if (badsnr) {
            if (debug) {
                System.out.println("Bad SNR");
            }
            this.message = Messages.getString("$BADSNR");
            out = outBad;

        }


        // 1ere phase : tophat
        if (debug) {
            System.out.println("filtrage tophat");
        }

        chrono.start();
        filtrageTopHat();
        chrono.stop();
        if (debug) {
            System.out.println("tophat done");
        }
        System.out.println("TopHat : " + chrono.delayString());

        chrono.start();

        // SEGREGATION
        fci3d = new FishColorImage3D(colornumber, logger);
        // A null channel is replaced by an empty image with the size of channel 0, so channel 0
        // must hold an image.
        for (int i = 0; i < colornumber; i++) {
            FishImage3D ci3df;
            if (ci3d[i] != null) {
                ci3df = new FishImage3D(ci3d[i]);
            } else {
                ci3df = new FishImage3D(ci3d[0].getSizex(), ci3d[0].getSizey(), ci3d[0].getSizez(), logger);
            }
            // The DAPI and TC flags must be set before segObj so the segmentation can treat those
            // channels differently.
            if (i == dapi) {
                ci3df.setDAPI();
            }

            if (tc_list.containsKey(i )) {
                ci3df.setTC();
            }
            // Channel i goes into the composite slot given by getChannelColor(i); every later
            // lookup uses the same mapping.
            fci3d.setColor(ci3df, ColorImage3D.getChannelColor(i ));
        }
        if (debug) {
            System.out.println("getting seg");
        }

        chrono.stop();
        System.out.println("Mise en place : " + chrono.delayString());
        // CALCUL DES OBJETS
        chrono.start();

        // segObj returns a new composite; thresholds and their types are read back right after,
        // replacing the inputs.
        fci3d = fci3d.segObj(seuil, morphos);
        seuilType = fci3d.getSeuilType();
        seuil = fci3d.getSeuil();
        
        if (showdebug) {
            for (int l = 0; l < colornumber; l++) {
                new ImagePlus("seg before coloc" + l, fci3d.getFishColor(ColorImage3D.getChannelColor(l)).getStack()).show();
            }
        }
        chrono.stop();
        System.out.println("Binarisation : " + chrono.delayString());

        // COLOCALISATION
        chrono.start();

        // After colocalisation, every remaining object is repainted 255 and each non-DAPI channel
        // is segmented again above 0, since its grey-level threshold may exceed 255. Labels are
        // renumbered to include the virtual spots and to drop erased pixels.
        if (coloc) {
            Colocalisation();
            for (int l = 0; l < colornumber; l++) {
                FishImage3D fishtmp = fci3d.getFishColor(ColorImage3D.getChannelColor(l));
                Vector vtmp = fishtmp.getObjects();
                Enumeration etmp = vtmp.elements();
                while (etmp.hasMoreElements()) {
                    FishObject fishobjtmp = (FishObject) etmp.nextElement();
                    fishtmp.replacePixelsValue(fishobjtmp.getValue(), 255, fishobjtmp);
                }
            }
            for (int l = 0; l < colornumber; l++) {
                FishImage3D tmp = fci3d.getFishColor(ColorImage3D.getChannelColor(l));
                if (tmp.isDAPI() == false) {
                    // The DAPI channel is not resegmented and keeps its labels from the first
                    // segmentation.
                    tmp = tmp.segObj(0, conf[l].getMorphoMath());
                    fci3d.setColor(tmp, ColorImage3D.getChannelColor(l));
                }
            }
        }

        chrono.stop();
        System.out.println("Colocalisation : " + chrono.delayString());




        chrono.start();

        // The voxel sizes let getSpots turn voxel counts into physical measures, checked against
        // each channel's configuration.
        fci3d = fci3d.getSpots(resXY, resZ, seuil, conf);


        chrono.stop();
        System.out.println("Analyse objets : " + chrono.delayString());

        if (showdebug) {
            for (int l = 0; l < colornumber; l++) {
                new ImagePlus("seg after coloc" + l, fci3d.getFishColor(ColorImage3D.getChannelColor(l)).getStack()).show();
            }
        }
        this.segimg = new FishImage3D[colornumber];
        this.v = new Vector[colornumber];
        int count = 0;
        // Channels are checked in order, and each check overwrites out, so the writer set by the
        // last channel that triggers a check is the one kept.
        for (int i = 0; i < colornumber; i++) {
            segimg[i] = fci3d.getFishColor(ColorImage3D.getChannelColor(i));
            this.v[i] = segimg[i].getObjects();
            // A channel with fewer objects than its configured maximum sends the output to the
            // under writer.
            if(v[i].size()<conf[i].getNbObjMax()){
                out=outUnder;
            }
            String msg = segimg[i].getSeg();
            if (debug) {
                IJ.write("i=" + i + " seg=" + message);
            }
            // Any segmentation status without "OK" replaces the message and sends the output to
            // the bad writer.
            if (msg.indexOf("OK") < 0) {
                message = msg;
                out = outBad;
            }

        }


        if (debug) {
            System.out.println("saving results");
        }
        

        if (debug) {
            System.out.println("results saved");
        }

        //test de convergence
        if (count > 0) {
            for (int i = 0; i < colornumber; i++) {
                for (int j = 0; j < colornumber; j++) {
                    if (dist[i][j] != distold[i][j]) {
                        dist[i][j] = -1;
                    }
                }
            }
        }
        distold = dist;
        count++;

        if (debug) {
            System.out.println("saving resume");
        }
        if (debug) {
            System.out.println("resume saved");
        }
    }
    /** 
     *Ecrit le rapport signal/bruit de chaque canal dans le fichier "out"
     */
    public void printSNR() {
        // Each channel gives one tab-separated "SNR name : value(flag)" entry, all on a single
        // line; a write error is swallowed and the rest of the line is dropped.
        try {
            for (int i = 0; i < colornumber; i++) {
                out.write("SNR" + " " + names[i] + " : " + snr[i] + "(" + evalueSNR(snr[i], i) + ")" + "\t");
            }
            out.write("\n");
            out.flush();
        } catch (IOException e) {
        }
    }

    /**
     * reduit le bruit sur chaque canal par un filtre median
     */
    private void filtrageMedian() {
        // A channel is filtered only when its config allows a median and the images are not
        // prefiltered; otherwise only its SNR is measured on the image as given.
        for (int i = 0; i < colornumber; i++) {
            if (conf[i].isSkipMedian3D() == false && filtree == false) {
                IJ.showStatus(Messages.getString("$MEDIANFILTER") + "-" + conf[i].getName());
                System.out.println(Messages.getString("$MEDIANFILTER") + "-" + conf[i].getName());
                if (ci3d[i] != null) {
                    String path;
                    int voisfinal;
                    if (i != dapi) {
                        voisfinal = this.vois;
                    } else {
                        // The DAPI channel uses twice the radius in every direction, so vois 2
                        // gives a 4x4x4 radius there.
                        voisfinal = 2 * this.vois;
                    }
                    // The cache file is "<nucleus dir>/<channel name>-M.tif"; if it exists it is
                    // loaded as is, whatever radius produced it.
                    path = nucleus.getAbolutePath() + FishConfig.FILESEP + conf[i].getName() + "-M.tif";
                    if (new File(path).exists()) {
                        System.out.println(path + " exists, so median is loaded from file");
                        ci3d[i] = new IntImage3D(new ImagePlus(path).getStack(), logger);
                    } else {
                        ci3d[i] = ci3d[i].medianFilter(voisfinal, voisfinal, voisfinal);
                        System.out.println("saving " + path);
                        FileSaver fs0 = new FileSaver(new ImagePlus("median", ci3d[i].getStack()));
                        fs0.saveAsTiffStack(path);
                    }
                    // SNR is measured on the median-filtered image, before the top-hat runs.
                    snr[i] = ci3d[i].snr3D();
                    if (showdebug) {
                        new ImagePlus("median", ci3d[i].getStack()).show();
                    }
                }
            } else {
                System.out.println("pas de  filtrage median pour " + conf[i].getName());
                if (ci3d[i] != null) {
                    snr[i] = ci3d[i].snr3D();
                }
            }
        }
    }

    /**
     * Reduit le fond de l'image (Top Hat) de chaque canal.
     */
    private void filtrageTopHat() {


        // Same skip rules as the median pass; the DAPI and TC channels are never top-hat filtered
        // but can still be shown.
        for (int i = 0; i < colornumber; i++) {
            if (conf[i].isSkipTopHat3D() == false && filtree == false) {
                IJ.showStatus(Messages.getString("$TOPHAT") + "-" + conf[i].getName());
                System.out.println(Messages.getString("$TOPHAT") + "-" + conf[i].getName());
                if (ci3d[i] != null) {
                    if (i != dapi && tc_list.containsKey(i ) == false) {
                        String path;
                        // The cache name records whether a median came first: "-T.tif" without it,
                        // "-MT.tif" after it.
                        if (conf[i].isSkipMedian3D()) {
                            path = nucleus.getAbolutePath() + FishConfig.FILESEP + conf[i].getName() + "-T.tif";
                        } else {
                            path = nucleus.getAbolutePath() + FishConfig.FILESEP + conf[i].getName() + "-MT.tif";
                        }
                        if (new File(path).exists()) {
                            System.out.println(path + " exists, so tophat is loaded from file");
                            ci3d[i] = new IntImage3D(new ImagePlus(path).getStack(), logger);
                        } else {
                            // The top-hat radius is fixed at 5 in each direction, unlike the
                            // configurable median radius.
                            ci3d[i] = ci3d[i].tophatFilter(5, 5, 5);
                            System.out.println("saving " + path);
                            FileSaver fs0 = new FileSaver(new ImagePlus("tophat", ci3d[i].getStack()));
                            fs0.saveAsTiffStack(path);
                        }
                    } else if (debug) {
                        IJ.write("canal " + i + ": pas de TopHat (tc=" + tc_list.keys().toString() + ",dapi=" + dapi + ")");
                    }
                    if (showdebug) {
                        new ImagePlus("tophat", ci3d[i].getStack()).show();
                    }

                }
            } else {
                System.out.println("pas de  topHat3D pour " + conf[i].getName());
            }
        }
    }

    /**
     * compare le snr de chaque canal au bornes minimum et maximum
     * @param val
     * @param i
     * @return 
     */
    private String evalueSNR(int val, int i) {
        // With SNR1 3 and SNR2 6, a value of 7 gives "+", 5 gives "=" and 3 gives "-", since both
        // bounds are strict; SNR2 of -1 gives "V" with no comparison.
        if(conf[i].getSNR2()==-1){
            return "V";
        }
        if (val > conf[i].getSNR2()) {
            return "+";
        }
        if (val > conf[i].getSNR1()) {
            return "=";
        }
        return "-";
    }

    /**
     * compare le volume de l'object a la borne maximum
     * @param vol volume de l'object
     * @param i numero du canal
     * @return 
     */
    private String evalueSpotSize(double vol, int i) {
        // Only the upper volume bound is checked; a volume equal to Vol2 gives an empty string.
        if (vol > conf[i].getVol2()) {
            return Messages.getString("$BIG");
        }

        return "";
    }

    /**
     * Segmentation par colocalisation.
     */
    private void Colocalisation() {
        FishImage3D segtmp1 = new FishImage3D(0, 0, 0, logger);
        FishImage3D segtmp2 = new FishImage3D(0, 0, 0, logger);
        FishObject fo1 = new FishObject(), fo2 = new FishObject();
        // Once a channel with a coloc pattern is met, virtual stays true for every later channel,
        // so only channels before the first virtual one act as sources.
        boolean virtual = false;

        for (int im = 0; im < colornumber; im++) {
            boolean cct[] = conf[im].getColoc();
            if (cct != null) {
                virtual = true;
            }


            if (virtual == false) {

                segtmp1 = fci3d.getFishColor(ColorImage3D.getChannelColor(im));
                Vector v1 = segtmp1.getObjects();
                int nb1 = -1;
                Enumeration e1 = v1.elements();

                // For each source object, tabcoloc holds one entry per channel, -1 meaning no
                // match; the source slot holds the object's position in the list, other slots hold
                // matched label values.
                while (e1.hasMoreElements()) {
                    nb1++;
                    int tabcoloc[] = new int[colornumber];
                    for (int l = 0; l < colornumber; l++) {
                        tabcoloc[l] = -1;
                    }

                    tabcoloc[im] = nb1;
                    fo1 = (FishObject) e1.nextElement();
                    boolean co = false;


                    // Every channel without a coloc pattern is compared, the source channel
                    // included; virtual channels are only targets.
                    for (int i = 0; i < colornumber; i++) {
                        if (conf[i].getColoc() == null) {

                            segtmp2 = fci3d.getFishColor(ColorImage3D.getChannelColor(i));

                            Vector v2 = segtmp2.getObjects();
                            int nb2 = -1;
                            Enumeration e2 = v2.elements();
                            while (e2.hasMoreElements()) {

                                nb2++;

                                fo2 = (FishObject) e2.nextElement();

                                // The bounding-box test is tried both ways as a cheap filter
                                // before the pixel-level overlap count.
                                if (fo1.intersectionBox(fo2) || fo2.intersectionBox(fo1)) {
                                    int pixi = segtmp1.intersectionPixels(segtmp2, fo1.getValue(), fo2.getValue(), fo1, fo2);
                                    if (debug) {
                                        System.out.println("\npix i = " + pixi + " (" + fo1.getVolume() + "-" + fo2.getVolume() + ")");
                                    }
                                    // With volumes 400 and 1000 voxels, more than 10 and more than
                                    // 25 shared pixels are needed, so at least 26.
                                    if (pixi > (pctcoloc * fo1.getVolume()) && pixi > (pctcoloc * fo2.getVolume())) {
                                        co = true;
                                        // If several objects of channel i qualify, the last one in
                                        // the list is kept.
                                        tabcoloc[i] = fo2.getValue();

                                    }
                                }
                            }
                        }
                    }
                    if (co) {
                        if (debug) {
                            System.out.println("\nCOLOC_" + im + " " + nb1);

                            for (int l = 0; l < tabcoloc.length; l++) {
                                System.out.print(" " + tabcoloc[l]);
                            }
                        }
                        // A match needs every true entry of the pattern to have an object and
                        // every false entry to have none; with pattern {true,true,false}, {4,7,-1}
                        // matches and {4,7,2} does not.
                        for (int ch = 0; ch < colornumber; ch++) {
                            boolean coco[] = conf[ch].getColoc();
                            if (coco != null) {
                                boolean ok = true;
                                for (int k = 0; k < colornumber; k++) {
                                    if (((coco[k] == true) && (tabcoloc[k] == -1)) || ((coco[k] == false) && (tabcoloc[k] != -1))) {
                                        ok = false;
                                    }
                                }
                                if (ok == true) {
                                    FishImage3D virtualobjet = fci3d.getFishColor(ColorImage3D.getChannelColor(ch));
                                    // The virtual channel receives a new spot at value 255, built
                                    // from the objects listed in tabcoloc.
                                    virtualobjet.addSpot(fci3d, tabcoloc, 255);

                                    //on efface les "seuils" sur les autres images
                                    for (int k = 0; k < colornumber; k++) {
                                        if (coco[k] == true) {
                                            FishImage3D original = fci3d.getFishColor(ColorImage3D.getChannelColor(k));
                                            original.replacePixelsValue(tabcoloc[k], 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * These getters return the arrays run() filled, not copies, and they are null until run() has
     * finished.
     */
    public FishImage3D[] getSegimg() {
        return segimg;
    }

    public Vector[] getV() {
        return v;
    }

    public int getSnr(int index) {
        return snr[index];
    }

    public int[] getSnr() {
        return snr;
    }

    public int[] getSeuil() {
        return seuil;
    }

    public FishImage3D.SeuilType[] getSeuilType() {
        return seuilType;
    }
}
