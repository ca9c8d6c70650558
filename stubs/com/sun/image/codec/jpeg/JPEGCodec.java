/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGCodec, gone from the JDK since Java 7. Only the
 * factories ImageRotate calls. Decoding and encoding are handed on to javax.imageio; the densities
 * are read from and written to the app0JFIF node of the JPEG metadata.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JPEGCodec
{
    private static final String FORMAT = "javax_imageio_jpeg_image_1.0";

    public static JPEGImageDecoder createJPEGDecoder(InputStream in)
    {
        return new Decoder(in);
    }

    public static JPEGImageEncoder createJPEGEncoder(OutputStream out)
    {
        return new Encoder(out);
    }

    /** Density unit 0 means no unit (an aspect ratio), 1 dots per inch, 2 dots per cm. */
    private static class Param implements JPEGDecodeParam, JPEGEncodeParam
    {
        int unit;
        int xDensity = 1;
        int yDensity = 1;
        float quality = 0.75F;

        public int getDensityUnit() { return unit; }
        public int getXDensity() { return xDensity; }
        public int getYDensity() { return yDensity; }
        public void setDensityUnit(int unit) { this.unit = unit; }
        public void setXDensity(int density) { xDensity = density; }
        public void setYDensity(int density) { yDensity = density; }
        public void setQuality(float quality, boolean forceBaseline) { this.quality = quality; }
    }

    private static Element jfifNode(IIOMetadata metadata)
    {
        NodeList nodes = ((Element) metadata.getAsTree(FORMAT)).getElementsByTagName("app0JFIF");
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static class Decoder implements JPEGImageDecoder
    {
        private InputStream in;
        private Param param;

        Decoder(InputStream in)
        {
            this.in = in;
        }

        public BufferedImage decodeAsBufferedImage() throws IOException
        {
            ImageInputStream stream = ImageIO.createImageInputStream(in);
            Iterator readers = ImageIO.getImageReadersByFormatName("jpeg");
            ImageReader reader = (ImageReader) readers.next();
            try
            {
                reader.setInput(stream);
                BufferedImage image = reader.read(0);
                Param read = new Param();
                Element jfif = jfifNode(reader.getImageMetadata(0));
                if (jfif != null)
                {
                    read.unit = Integer.parseInt(jfif.getAttribute("resUnits"));
                    read.xDensity = Integer.parseInt(jfif.getAttribute("Xdensity"));
                    read.yDensity = Integer.parseInt(jfif.getAttribute("Ydensity"));
                }
                param = read;
                return image;
            }
            finally
            {
                reader.dispose();
            }
        }

        public JPEGDecodeParam getJPEGDecodeParam()
        {
            return param;
        }
    }

    private static class Encoder implements JPEGImageEncoder
    {
        private OutputStream out;
        private Param param = new Param();

        Encoder(OutputStream out)
        {
            this.out = out;
        }

        /**
         * The image is ignored and the same fixed defaults come back for every image, unlike the
         * JDK encoder, whose default parameters were fitted to the image given.
         */
        public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image)
        {
            return new Param();
        }

        public void setJPEGEncodeParam(JPEGEncodeParam param)
        {
            this.param = (Param) param;
        }

        public void encode(BufferedImage image) throws IOException
        {
            ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageOutputStream stream = ImageIO.createImageOutputStream(out);
            try
            {
                writer.setOutput(stream);
                ImageWriteParam writeParam = writer.getDefaultWriteParam();
                writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                writeParam.setCompressionQuality(param.quality);

                IIOMetadata metadata = writer.getDefaultImageMetadata(
                        ImageTypeSpecifier.createFromRenderedImage(image), writeParam);
                Element tree = (Element) metadata.getAsTree(FORMAT);
                Element jfif = (Element) tree.getElementsByTagName("app0JFIF").item(0);
                jfif.setAttribute("resUnits", String.valueOf(param.unit));
                jfif.setAttribute("Xdensity", String.valueOf(param.xDensity));
                jfif.setAttribute("Ydensity", String.valueOf(param.yDensity));
                metadata.setFromTree(FORMAT, tree);

                writer.write(null, new IIOImage(image, null, metadata), writeParam);
            }
            finally
            {
                stream.close();
                writer.dispose();
            }
        }
    }
}
