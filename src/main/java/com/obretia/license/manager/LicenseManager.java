package com.obretia.license.manager;

import com.obretia.license.core.DeploymentException;
import com.obretia.license.core.InvalidLicenseException;
import com.obretia.license.core.LicenseExistsException;
import com.obretia.license.core.LicensePaths;
import com.obretia.license.core.ProductIdManager;
import com.obretia.license.document.IncompatibleLicenseException;
import com.obretia.license.document.LicenseDocument;
import com.obretia.license.document.ProductLicense;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Deploys license files into the installed license file and loads it. The installed file
 * keeps the product ID, so that a later run still knows it.
 */
public class LicenseManager
{
    /** Name of the installed license file in the license directory */
    private static final String licenseFileName = "nmslm.lcs";

    /** Attribute of the License element holding the product ID */
    private static final String productIdKey = "ProductId";

    /** Installed license, as last loaded */
    private LicenseFile licenseFile = null;

    /** Whether a deploy may replace a product license already installed */
    private boolean overwrite = false;

    /** @return the path of the installed license file */
    public String getLicenseFilePath()
    {
        return LicensePaths.getLicenseDirectory() + licenseFileName;
    }

    /** @return the installed license as last loaded, or <code>null</code> */
    public LicenseFile getLicenseFile()
    {
        return licenseFile;
    }

    /** Lets the following deploys replace product licenses already installed. */
    public void enableOverwrite()
    {
        overwrite = true;
    }

    /**
     * Reads the installed license file and sets the product ID that it holds.
     * @return the installed license, or <code>null</code> when there is none
     */
    public LicenseFile loadLicense()
    {
        licenseFile = null;
        try
        {
            Element root = read( getLicenseFilePath() );
            String id = productIdOf( root );
            if( id != null )
                ProductIdManager.setProductId( id );
            licenseFile = new LicenseFile( new LicenseDocument( root ) );
        }
        catch( Exception e )
        {
            // no installed license
        }
        return licenseFile;
    }

    /**
     * @param path a license file
     * @return the product ID of the file, without the prefix, or <code>null</code>
     */
    public String findProductId( String path )
    {
        try
        {
            return productIdOf( read( path ) );
        }
        catch( Exception e )
        {
            return null;
        }
    }

    /**
     * Adds the product licenses of a license file to the installed license file.
     * @param path the license file
     * @param evaluation whether it is an evaluation license, which fits any product ID
     */
    public void deploy( String path, boolean evaluation )
        throws IOException, InvalidLicenseException, IncompatibleLicenseException,
               LicenseExistsException, DeploymentException
    {
        Element source = read( path );
        String productId = ProductIdManager.getPrefix() + ProductIdManager.getProductId();
        if( !evaluation && !productId.equals( source.getAttribute( productIdKey ) ) )
            throw new IncompatibleLicenseException( "The license file is made for another product ID." );

        File file = new File( getLicenseFilePath() );
        Element installed = file.exists() ? read( file.getPath() ) : newLicense();
        LicenseDocument incoming = new LicenseDocument( source );
        LicenseDocument current = new LicenseDocument( installed );

        // finds the product licenses to replace before anything changes
        Node[] replaced = new Node[ incoming.getProductLicenseCount() ];
        for( int i = 0; i < replaced.length; i++ )
        {
            ProductLicense license = incoming.getProductLicense( i );
            for( int j = 0; j < current.getProductLicenseCount(); j++ )
            {
                ProductLicense old = current.getProductLicense( j );
                if( old.getProduct().getValue().equals( license.getProduct().getValue() )
                    && old.getVersion().getValue().equals( license.getVersion().getValue() ) )
                {
                    if( !overwrite )
                        throw new LicenseExistsException( "A license for " + license.getProduct().getValue()
                            + " version " + license.getVersion().getValue() + " is already deployed." );
                    replaced[ i ] = installed.getElementsByTagName( "ProductLicense" ).item( j );
                }
            }
        }
        for( int i = 0; i < replaced.length; i++ )
        {
            Node copy = installed.getOwnerDocument().importNode(
                source.getElementsByTagName( "ProductLicense" ).item( i ), true );
            if( replaced[ i ] != null )
                replaced[ i ].getParentNode().replaceChild( copy, replaced[ i ] );
            else
                installed.appendChild( copy );
        }
        if( ProductIdManager.isProductIdSet() )
            installed.setAttribute( productIdKey, productId );

        file.getParentFile().mkdirs();
        try( OutputStream out = new FileOutputStream( file ) )
        {
            TransformerFactory.newInstance().newTransformer().transform(
                new DOMSource( installed.getOwnerDocument() ), new StreamResult( out ) );
        }
        catch( IOException | TransformerException e )
        {
            throw new DeploymentException( e.getMessage() );
        }
        loadLicense();
    }

    /** @return the product ID in the License element, without the prefix, or <code>null</code> */
    private static String productIdOf( Element root )
    {
        String id = root.getAttribute( productIdKey );
        if( !id.startsWith( ProductIdManager.getPrefix() ) )
            return null;
        return id.substring( ProductIdManager.getPrefix().length() );
    }

    /** @return the License element of a license file */
    private static Element read( String path ) throws IOException, InvalidLicenseException
    {
        try
        {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler( new DefaultHandler() );
            Element root = builder.parse( new File( path ) ).getDocumentElement();
            if( root.getTagName().equals( "License" ) )
                return root;
        }
        catch( SAXException | ParserConfigurationException e )
        {
            // not XML
        }
        throw new InvalidLicenseException( "The file is not a valid license file:" );
    }

    /** @return the License element of a new, empty license file */
    private static Element newLicense() throws IOException
    {
        try
        {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            return ( Element )document.appendChild( document.createElement( "License" ) );
        }
        catch( ParserConfigurationException e )
        {
            throw new IOException( e.getMessage() );
        }
    }
}
