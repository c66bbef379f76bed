// Sample dynamic keyword list (dynkwl.sqlquery) for the host runner and tests; not part of the plug-in.
// The list of mask line x/dynkwl.sqlquery/invoices: invoice names from objekte, filtered by LIKE.
function getDataDefinition() {
  return [
    {
      tableName: "objekte",
      columns: { INVNAME: "objshort" },
      filterKeys: { INVNAME: "LIKE" }
    }
  ];
}
