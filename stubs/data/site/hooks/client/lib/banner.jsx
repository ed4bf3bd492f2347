// Imported by ../get.jsx (relative import).
export function Banner({ title }) {
  return <h1>{title}</h1>;
}
