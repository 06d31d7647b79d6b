<?xml version="1.0" encoding="UTF-8"?>
<!--
  Overview page of an open project (without sequence blueprints).
  Input: the Overview page properties as XML. Each value is looked up by key in any of
  these forms: <entry key="k">v</entry>, <property name="k">v</property> or <k>v</k>.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template name="value">
    <xsl:param name="key"/>
    <xsl:value-of select="(//entry[@key = $key] | //property[@name = $key] | //*[local-name() = $key])[1]"/>
  </xsl:template>

  <xsl:template match="/">
    <html>
      <head><title>Overview</title></head>
      <body>
        <h1>Project <xsl:call-template name="value"><xsl:with-param name="key" select="'projectName'"/></xsl:call-template></h1>
        <table>
          <tr><td><b>Location</b></td><td><xsl:call-template name="value"><xsl:with-param name="key" select="'projectLocation'"/></xsl:call-template></td></tr>
          <tr><td><b>Annotation</b></td><td><xsl:call-template name="value"><xsl:with-param name="key" select="'projectDescription'"/></xsl:call-template></td></tr>
        </table>
        <h2>Contents</h2>
        <table>
          <tr><td><b>References</b></td><td><xsl:call-template name="value"><xsl:with-param name="key" select="'referencesCount'"/></xsl:call-template></td></tr>
          <tr><td><b>Amplicons</b></td><td><xsl:call-template name="value"><xsl:with-param name="key" select="'ampliconsCount'"/></xsl:call-template></td></tr>
          <tr><td><b>Read Data</b></td><td><xsl:call-template name="value"><xsl:with-param name="key" select="'readDataCount'"/></xsl:call-template></td></tr>
          <tr><td><b>Samples</b></td><td><xsl:call-template name="value"><xsl:with-param name="key" select="'samplesCount'"/></xsl:call-template></td></tr>
          <tr><td><b>Variants</b></td><td><xsl:call-template name="value"><xsl:with-param name="key" select="'variantsCount'"/></xsl:call-template></td></tr>
          <tr><td><b>MIDs</b></td><td><xsl:call-template name="value"><xsl:with-param name="key" select="'midsCount'"/></xsl:call-template></td></tr>
          <tr><td><b>Multiplexers</b></td><td><xsl:call-template name="value"><xsl:with-param name="key" select="'multiplexersCount'"/></xsl:call-template></td></tr>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
