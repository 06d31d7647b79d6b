<?xml version="1.0" encoding="UTF-8"?>
<!-- Overview page shown when no project is open; the (empty) input is not read. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/">
    <html>
      <head><title>Overview</title></head>
      <body>
        <h1>GS Amplicon Variant Analyzer</h1>
        <p>No project is open.</p>
        <p>Use <b>New</b> to create a project or <b>Open</b> to open an existing one.</p>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
