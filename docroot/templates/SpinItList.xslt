<?xml version="1.0"?>
<!-- SpinX's default template: the spaces and resources of SpinData's XML as an HTML list, with links to the files. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="ISO-8859-1"/>
  <xsl:variable name="data" select="concat(/SPIN/Session/@LocalPeerURL, 'spinX.SpinData?PID=', /SPIN/Session/@LocalPeerID)"/>
  <xsl:template match="/SPIN">
    <html>
      <head><title>Spaces</title></head>
      <body>
        <xsl:for-each select="Error"><p><xsl:value-of select="@Message"/></p></xsl:for-each>
        <ul>
          <xsl:for-each select="Spaces/Space">
            <li><xsl:value-of select="@SpaceName"/>
              <ul>
                <xsl:for-each select="ChildResources/Resource">
                  <li>
                    <xsl:choose>
                      <xsl:when test="@FileSize"><a href="{$data}&amp;rid={@ID}&amp;type={@ResourceType}"><xsl:value-of select="@DisplayName"/></a></xsl:when>
                      <xsl:when test="@URL"><a href="{@URL}"><xsl:value-of select="@ResourceName"/></a></xsl:when>
                      <xsl:otherwise><xsl:value-of select="@ResourceName"/></xsl:otherwise>
                    </xsl:choose>
                  </li>
                </xsl:for-each>
              </ul>
            </li>
          </xsl:for-each>
        </ul>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
