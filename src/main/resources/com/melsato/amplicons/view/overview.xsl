<?xml version="1.0" encoding="UTF-8"?>
<!--
  Overview page of an open project (without sequence blueprints).
  Input: <properties><entry key="...">value</entry>...</properties> (see XMLUtilities.transform).
  projectDescription is already HTML (escaped by XMLUtilities.toHTML), so it is copied unescaped.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/properties">
    <html>
      <head><title>Overview</title></head>
      <body>
        <h1>Project <xsl:value-of select="entry[@key='projectName']"/></h1>
        <table>
          <tr><td><b>Location</b></td><td><xsl:value-of select="entry[@key='projectLocation']"/></td></tr>
          <tr><td valign="top"><b>Annotation</b></td><td><xsl:value-of select="entry[@key='projectDescription']" disable-output-escaping="yes"/></td></tr>
        </table>
        <h2>Contents</h2>
        <table>
          <tr><td><b>References</b></td><td><xsl:value-of select="entry[@key='referencesCount']"/></td></tr>
          <tr><td><b>Amplicons</b></td><td><xsl:value-of select="entry[@key='ampliconsCount']"/></td></tr>
          <tr><td><b>Read Data</b></td><td><xsl:value-of select="entry[@key='readDataCount']"/></td></tr>
          <tr><td><b>Samples</b></td><td><xsl:value-of select="entry[@key='samplesCount']"/></td></tr>
          <tr><td><b>Variants</b></td><td><xsl:value-of select="entry[@key='variantsCount']"/></td></tr>
          <tr><td><b>MIDs</b></td><td><xsl:value-of select="entry[@key='midsCount']"/></td></tr>
          <tr><td><b>Multiplexers</b></td><td><xsl:value-of select="entry[@key='multiplexersCount']"/></td></tr>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
